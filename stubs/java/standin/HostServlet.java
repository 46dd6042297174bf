package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpmcenter.changestate.service.AssignmentListener;
import com.dorrolin.icop.bpmcenter.changestate.service.ChangeStateUtils;
import com.dorrolin.icop.bpmcenter.sendmessage.service.DoRejectSendMessageService;
import com.dorrolin.icop.bpmcenter.sendmessage.service.UnApproveSendMessageService;
import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.engine.impl.BpmAuthentication;
import com.galnovex.bpm.engine.impl.persistence.entity.TaskEntityExtend;
import com.galnovex.bpm.engine.query.BaseListQuery;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.adapter.AbstractParticipantFilterAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceBuilder;
import org.activiti.engine.task.Task;

/**
 * Stand-in for the BPM server's operations (see BpmHost): each POST /bpm/{operation} takes a JSON
 * body and runs on the request thread, as the server does, answering JSON; an error answers 500
 * with {"error": ...} (the exception and its causes). Like the server, the task operations first read the task's instance and
 * variables in their command: the plug-in's notices read them from the thread pool while the
 * command runs, where Activiti can no longer load them.
 */
public class HostServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final transient ProcessEngine engine;

	HostServlet(ProcessEngine engine) {
		this.engine = engine;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Object result;
		try {
			JSONObject body = request.getContentLength() == 0 ? new JSONObject()
					: JSON.parseObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			result = run(request.getPathInfo() == null ? request.getServletPath() : request.getServletPath() + request.getPathInfo(),
					body == null ? new JSONObject() : body);
		} catch (Exception e) {
			response.setStatus(500);
			StringBuilder error = new StringBuilder(String.valueOf(e));
			for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
				error.append("; caused by ").append(cause);
			}
			result = new JSONObject().fluentPut("error", error.toString());
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8));
	}

	private Object run(String path, JSONObject body) throws Exception {
		String taskId = body.getString("taskId");
		switch (path) {
		case "/health":
		case "/bpm/login":
			return login();
		case "/bpm/start":
			return start(body);
		case "/bpm/tasks":
			return tasks(body.getString("processInstanceId"));
		case "/bpm/complete":
			return inCommand(() -> {
				task(taskId);
				engine.getTaskService().complete(taskId);
			});
		case "/bpm/reject":
			List<Participant> participants = body.getJSONArray("participants") == null ? null
					: body.getJSONArray("participants").toJavaList(Participant.class);
			return inCommand(() -> new DoRejectSendMessageService().notify(new TaskEntityExtend(task(taskId), participants)));
		case "/bpm/unapprove":
			return inCommand(() -> new UnApproveSendMessageService().notify(task(taskId)));
		case "/bpm/reassign":
			return inCommand(() -> {
				TaskEntity task = task(taskId);
				task.setAssignee(body.getString("assignee"), true, true);
				new AssignmentListener().notify(task);
			});
		case "/bpm/withdraw":
			return inCommand(() -> {
				String instanceId = body.getString("processInstanceId");
				ExecutionEntity instance = Context.getCommandContext().getExecutionEntityManager().findExecutionById(instanceId);
				if (instance != null) {
					instance.getVariables();
				}
				engine.getRuntimeService().deleteProcessInstance(instanceId, body.getString("reason"));
			});
		case "/bpm/changeState":
			return inCommand(() -> ChangeStateUtils.changeState(Context.getCommandContext(), body.getString("state"),
					body.getString("operationtype"), body.getBooleanValue("needJudge"), body.getString("processInstanceId")));
		case "/bpm/list":
			return list(body);
		case "/bpm/participants":
			return participants(body);
		default:
			throw new IllegalArgumentException("unknown operation " + path);
		}
	}

	/**
	 * Starts the bill's process, then sets the bill to submitted as the server's submit does.
	 */
	private Object start(JSONObject body) {
		JSONObject variables = body.getJSONObject("variables");
		ProcessInstanceBuilder builder = engine.getRuntimeService().createProcessInstanceBuilder().processDefinitionKey(BpmHost.PROCESS_KEY)
				.businessKey(body.getString("billId")).processInstanceName(variables.getString("billName"));
		variables.forEach(builder::addVariable);
		ProcessInstance instance = builder.start();
		ChangeStateUtils.changeState(instance, variables.getString("billTypeCode"), variables.getString("billtypeId"));
		return new JSONObject().fluentPut("processInstanceId", instance.getId()).fluentPut("tasks", tasks(instance.getId()));
	}

	/**
	 * The login this request carries, as the plug-in reads it. AuthHeaderFilter skips /health, so
	 * there it shows none.
	 */
	private static JSONObject login() {
		return new JSONObject().fluentPut("tenantId", BpmAuthentication.getAuthenticatedTenantId())
				.fluentPut("orgId", BpmAuthentication.getAuthenticatedOrgId()).fluentPut("userId", BpmAuthentication.getAuthenticatedPUser())
				.fluentPut("authHeader", AuthHeaderUtils.getAuthHeader()).fluentPut("billId", AuthHeaderUtils.getBillId())
				.fluentPut("billTypeId", AuthHeaderUtils.getBillTypeId()).fluentPut("startOrgId", AuthHeaderUtils.getStartOrgId())
				.fluentPut("activitiUser", Authentication.getAuthenticatedUserId());
	}

	private List<JSONObject> tasks(String processInstanceId) {
		List<JSONObject> tasks = new ArrayList<JSONObject>();
		for (Task task : engine.getTaskService().createTaskQuery().processInstanceId(processInstanceId).orderByTaskId().asc().list()) {
			tasks.add(new JSONObject().fluentPut("id", task.getId()).fluentPut("name", task.getName())
					.fluentPut("assignee", task.getAssignee()).fluentPut("taskDefinitionKey", task.getTaskDefinitionKey()));
		}
		return tasks;
	}

	private Object list(JSONObject body) {
		BpmEngineConfiguration configuration = (BpmEngineConfiguration) engine.getProcessEngineConfiguration();
		BaseListQuery query = configuration.getListQueries().get(body.getString("key"));
		Map<String, Object> conditions = body.getJSONObject("conditions");
		Object result = body.containsKey("pk") ? query.loadData(body.getString("pk"), conditions)
				: query.loadDatas(body.getIntValue("start"), body.getIntValue("count"), body.getString("searchText"), conditions);
		return JSON.parse(result.toString());
	}

	/**
	 * Resolves participants with the named adapter and optional filter, in a command with the
	 * instance's execution (if one is given) as the execution context.
	 */
	private Object participants(JSONObject body) throws Exception {
		AbstractParticipantAdapter adapter = (AbstractParticipantAdapter) Class.forName(body.getString("adapter")).getDeclaredConstructor().newInstance();
		AbstractParticipantFilterAdapter filter = body.containsKey("filter")
				? (AbstractParticipantFilterAdapter) Class.forName(body.getString("filter")).getDeclaredConstructor().newInstance() : null;
		ProcessParticipantItem item = body.getObject("item", ProcessParticipantItem.class);
		String instanceId = body.getString("processInstanceId");
		String taskId = body.getString("taskId");
		return engine.getManagementService().executeCommand(commandContext -> {
			ExecutionEntity execution = instanceId == null ? null : commandContext.getExecutionEntityManager().findExecutionById(instanceId);
			ParticipantContext context = new ParticipantContext(execution, taskId == null ? null : task(taskId));
			if (execution != null) {
				Context.setExecutionContext(execution);
			}
			ParticipantContext.bind(context);
			try {
				List<Participant> found = adapter.find(item, context);
				return filter == null ? found : filter.filter(found, context);
			} finally {
				ParticipantContext.unbind();
				if (execution != null) {
					Context.removeExecutionContext();
				}
			}
		});
	}

	private Object inCommand(Runnable action) {
		return engine.getManagementService().executeCommand((Command<Object>) commandContext -> {
			action.run();
			return ok();
		});
	}

	private static TaskEntity task(String taskId) {
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findTaskById(taskId);
		if (task == null) {
			throw new ActivitiObjectNotFoundException("Cannot find task with id " + taskId, Task.class);
		}
		// As the server's task operations do, read the task's instance, definition and variables
		// in the command, so the notices sent from the thread pool find them loaded.
		((ExecutionEntity) task.getExecution()).getProcessInstance();
		task.getProcessInstance().getProcessDefinition();
		task.getProcessInstance().getVariables();
		task.getVariables();
		return task;
	}

	private static JSONObject ok() {
		return new JSONObject().fluentPut("ok", true);
	}
}
