package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorrolin.icop.bpm.filter.AuthHeaderFilter;
import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.engine.configurator.yyccBpmConfigurator;
import com.galnovex.bpm.webserver.conf.ThreadPoolConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.cfg.ProcessEngineConfigurator;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.util.DefaultClockImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Stand-in for the BPM web server that loads this plug-in (the real server is not to be had). It
 * does the server's part and no more: builds the engine on MariaDB with yyccBpmConfigurator,
 * applies the plug-in's schema, seeds the registered services and identity users from the services
 * stand-in's data, deploys the example process, and serves the host operations (HostServlet) in an
 * embedded servlet container behind AuthHeaderFilter, with the Spring beans "dataSource" and
 * "threadPool".
 */
public class BpmHost {

	public static final String PROCESS_KEY = "billApprove";
	public static final String SERVICE_TASK_ID = "ts1";

	private static BpmHost running;

	private final ProcessEngine engine;
	private final Server server;
	private final GenericWebApplicationContext spring;

	private BpmHost(ProcessEngine engine, Server server, GenericWebApplicationContext spring) {
		this.engine = engine;
		this.server = server;
		this.spring = spring;
	}

	public static void main(String[] args) throws Exception {
		BpmHost host = start(Integer.getInteger("bpm.host.port", 8080));
		System.out.println("BPM host stand-in listening on http://localhost:" + host.getPort());
		host.server.join();
	}

	/**
	 * Starts the services stand-in and the host once per JVM; port 0 takes a free port.
	 */
	public static synchronized BpmHost start(int port) throws Exception {
		if (running != null) {
			return running;
		}
		ServicesStandIn.start();
		BpmEngineConfiguration configuration = new BpmEngineConfiguration();
		configuration.setJdbcUrl(System.getProperty("bpm.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/bpm"));
		configuration.setJdbcDriver("org.mariadb.jdbc.Driver");
		configuration.setJdbcUsername(System.getProperty("bpm.jdbc.user", "bpm"));
		configuration.setJdbcPassword(System.getProperty("bpm.jdbc.password", "bpm"));
		configuration.setDatabaseType("mysql");
		configuration.setDatabaseSchemaUpdate("true");
		// The server's database keeps times to the second, so the tasks that one step creates
		// share their start time, as the plug-in's queries of the latest round expect.
		configuration.setClock(new DefaultClockImpl() {
			@Override
			public Date getCurrentTime() {
				long now = super.getCurrentTime().getTime();
				return new Date(now - now % 1000);
			}
		});
		configuration.setConfigurators(Collections.<ProcessEngineConfigurator>singletonList(new yyccBpmConfigurator()));
		ProcessEngine engine = configuration.buildProcessEngine();
		applySchema(configuration.getDataSource());
		seed(engine, configuration.getDataSource());
		engine.getRepositoryService().createDeployment().name("example").enableDuplicateFiltering()
				.addClasspathResource("example-process.bpmn20.xml").deploy();

		GenericWebApplicationContext spring = new GenericWebApplicationContext();
		AnnotationConfigUtils.registerAnnotationConfigProcessors(spring);
		spring.registerBean("dataSource", DataSource.class, configuration::getDataSource);
		spring.registerBean(ThreadPoolConfiguration.class);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addEventListener(new ContextLoaderListener(spring));
		context.addEventListener(new RequestContextListener());
		FilterHolder filter = new FilterHolder(AuthHeaderFilter.class);
		filter.setInitParameter("ignores", "/health");
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HostServlet(engine)), "/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		running = new BpmHost(engine, server, spring);
		return running;
	}

	public ProcessEngine getEngine() {
		return engine;
	}

	public ThreadPoolTaskExecutor getThreadPool() {
		return spring.getBean("threadPool", ThreadPoolTaskExecutor.class);
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static void applySchema(DataSource dataSource) throws IOException, SQLException {
		String script;
		try (InputStream in = BpmHost.class.getClassLoader().getResourceAsStream("sql/bpm-plugin.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : script.split(";")) {
				if (!sql.isBlank()) {
					statement.execute(sql);
				}
			}
		}
	}

	/**
	 * The state service of every bill type and the service task's REST service point at the
	 * services stand-in; its users and their groups become the engine's identity users.
	 */
	private static void seed(ProcessEngine engine, DataSource dataSource) throws SQLException {
		JSONObject data = ServicesStandIn.data();
		try (Connection connection = dataSource.getConnection();
				PreparedStatement register = connection.prepareStatement(
						"REPLACE INTO bpm_serv_register (id, billtypeid, operationtype, state_flag, dr, url) VALUES (?, ?, '0', '1', 0, ?)");
				PreparedStatement rest = connection.prepareStatement("REPLACE INTO bpm_taskserv_rest (id, url) VALUES (?, ?)")) {
			for (Object item : data.getJSONArray("bills")) {
				String billTypeCode = ((JSONObject) item).getString("billTypeCode");
				register.setString(1, "reg-" + billTypeCode);
				register.setString(2, billTypeCode);
				register.setString(3, ServicesStandIn.stateServiceUrl());
				register.executeUpdate();
			}
			rest.setString(1, SERVICE_TASK_ID);
			rest.setString(2, ServicesStandIn.serviceTaskUrl());
			rest.executeUpdate();
		}
		IdentityService identity = engine.getIdentityService();
		for (Object item : data.getJSONArray("users")) {
			JSONObject person = (JSONObject) item;
			String id = person.getString("id");
			if (identity.createUserQuery().userId(id).count() == 0) {
				User user = identity.newUser(id);
				user.setFirstName(person.getString("code"));
				user.setLastName(person.getString("name"));
				identity.saveUser(user);
			}
			JSONArray groups = person.getJSONArray("groups");
			for (int i = 0; groups != null && i < groups.size(); i++) {
				String groupId = groups.getString(i);
				if (identity.createGroupQuery().groupId(groupId).count() == 0) {
					Group group = identity.newGroup(groupId);
					group.setName(groupId);
					identity.saveGroup(group);
				}
				if (identity.createUserQuery().userId(id).memberOfGroup(groupId).count() == 0) {
					identity.createMembership(id, groupId);
				}
			}
		}
	}
}
