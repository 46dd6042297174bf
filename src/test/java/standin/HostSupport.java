package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Test helper: the host stand-in (started once per JVM, on a free port, with the services
 * stand-in), its operations over HTTP, and what the services stand-in was sent.
 */
public final class HostSupport {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private HostSupport() {
	}

	public static BpmHost host() {
		try {
			return BpmHost.start(0);
		} catch (Exception e) {
			throw new IllegalStateException("host stand-in did not start", e);
		}
	}

	public static String login(String userId, String companyId) {
		return "tenantid=tenant1;userId=" + userId + ";companyId=" + companyId + ";";
	}

	/**
	 * POSTs the body to the host's path with the given authority header (none if null) and other
	 * headers (name, value, ...).
	 */
	public static HttpResponse<String> call(String path, String authority, Object body, String... headers) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host().getPort() + path))
				.POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8));
		if (authority != null) {
			request.header("authority", authority);
		}
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		try {
			return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The JSON answer of an operation that must succeed.
	 */
	public static Object ok(String path, String authority, Object body, String... headers) {
		HttpResponse<String> response = call(path, authority, body, headers);
		if (response.statusCode() != 200) {
			throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
		}
		return JSON.parse(response.body());
	}

	/**
	 * Starts the example process for a bill of the services stand-in's data, submitted by u1 of
	 * org c2 and first approved by u2, with the given variables on top; answers its id.
	 */
	public static String start(String billId, JSONObject variables) {
		JSONObject bill = null;
		for (Object item : ServicesStandIn.data().getJSONArray("bills")) {
			if (billId.equals(((JSONObject) item).getString("id"))) {
				bill = (JSONObject) item;
			}
		}
		JSONObject all = new JSONObject().fluentPut("startUserId", "u1").fluentPut("startUserOrgId", "c2")
				.fluentPut("billtypeId", bill.getString("billTypeId")).fluentPut("billTypeCode", bill.getString("billTypeCode"))
				.fluentPut("billName", bill.getString("billName")).fluentPut("billCode", bill.getString("billCode"))
				.fluentPut("formurl", "/bill/" + billId).fluentPut("maurl", "/m/bill/" + billId).fluentPut("authority", login("u1", "c2"))
				.fluentPut("approver", "u2");
		all.putAll(variables);
		JSONObject started = (JSONObject) ok("/bpm/start", login("u1", "c2"), new JSONObject().fluentPut("billId", billId).fluentPut("variables", all));
		return started.getString("processInstanceId");
	}

	public static String start(String billId) {
		return start(billId, new JSONObject());
	}

	public static JSONArray tasks(String processInstanceId) {
		return (JSONArray) ok("/bpm/tasks", null, new JSONObject().fluentPut("processInstanceId", processInstanceId));
	}

	public static String firstTask(String processInstanceId) {
		return tasks(processInstanceId).getJSONObject(0).getString("id");
	}

	/**
	 * Completes the instance's tasks, each by its assignee, until none is left or one fails;
	 * answers the last reply.
	 */
	public static HttpResponse<String> completeAll(String processInstanceId) {
		HttpResponse<String> last = null;
		while (!tasks(processInstanceId).isEmpty() && (last == null || last.statusCode() == 200)) {
			JSONObject task = tasks(processInstanceId).getJSONObject(0);
			last = call("/bpm/complete", login(task.getString("assignee"), "c2"), new JSONObject().fluentPut("taskId", task.getString("id")));
		}
		return last;
	}

	/**
	 * Waits until the plug-in's thread pool has sent everything, then forgets what was sent.
	 */
	public static void clearRecords() {
		awaitIdle();
		ServicesStandIn.clearRecords();
	}

	/**
	 * What the services stand-in was sent of one kind (states, messages, esb, serviceTasks), once
	 * the plug-in's thread pool is idle.
	 */
	public static List<JSONObject> records(String kind) {
		awaitIdle();
		return ServicesStandIn.records().getJSONArray(kind).toJavaList(JSONObject.class);
	}

	/**
	 * The messages sent to the message centre on a channel ("wechat", "easemob", "note", "sys").
	 */
	public static List<JSONObject> messages(String channel) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject message : records("messages")) {
			JSONObject data = message.getJSONObject("data");
			if (data != null && data.getJSONArray("channel").contains(channel)) {
				found.add(data);
			}
		}
		return found;
	}

	public static List<JSONObject> filter(List<JSONObject> records, Predicate<JSONObject> test) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		records.forEach(record -> {
			if (test.test(record)) {
				found.add(record);
			}
		});
		return found;
	}

	private static void awaitIdle() {
		ThreadPoolTaskExecutor pool = host().getThreadPool();
		long until = System.currentTimeMillis() + 20000;
		try {
			Thread.sleep(100);
			while ((pool.getActiveCount() > 0 || !pool.getThreadPoolExecutor().getQueue().isEmpty()) && System.currentTimeMillis() < until) {
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
