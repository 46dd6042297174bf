package com.galnovex.bpm.utils.user.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServicesStandIn;

class LoginUtilsTest {

	@BeforeAll
	static void services() {
		ServicesStandIn.start();
	}

	@Test
	void theWorkbenchLoginGivesTheUsersAuthentication() {
		// The authority keeps the key=value; form used by HostSupport.login and adds the user
		// code.
		assertEquals("tenantid=tenant1;userId=u1;companyId=c1;u_usercode=zhangsan;", LoginUtils.getAuthority());
	}

	@Test
	void aWrongPasswordGivesNothing() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.properties")) {
			settings.load(in);
		}
		settings.setProperty("userPassword", "not-the-password");
		StringWriter text = new StringWriter();
		// Storing the edited settings gives the config-centre answer in the Properties text
		// format.
		settings.store(text, null);
		// Binding to port 0 lets the system pick a free port, which is read back below to build
		// the config URL.
		HttpServer centre = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path answers the same settings, so whatever URL is derived from the config server
		// is served these.
		centre.createContext("/", exchange -> {
			byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		centre.start();
		System.setProperty("icop.config.server", "http://localhost:" + centre.getAddress().getPort() + "/config");
		try {
			// A rejected login answers an empty string rather than throwing.
			assertEquals("", LoginUtils.getAuthority());
		} finally {
			System.clearProperty("icop.config.server");
			// The property is cleared and the server stopped at once, so later tests fall back to
			// the local configuration.
			centre.stop(0);
		}
	}
}
