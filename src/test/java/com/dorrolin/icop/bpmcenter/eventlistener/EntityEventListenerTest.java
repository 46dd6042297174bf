/*
 * Follows the ESB records for one task through its creation, reassignment and completion, matching
 * them by the task id inside par4.OA. state() joins par3 with OA.state, so process:1 marks a
 * created or updated task and processStautsUpdate:3 a deleted one.
 */
package com.dorrolin.icop.bpmcenter.eventlistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.HostSupport.filter;
import static standin.HostSupport.records;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostSupport;

/**
 * Task events pushed to the ESB: created and updated as "1", deleted as "3".
 */
class EntityEventListenerTest {

	private static List<JSONObject> esbOf(String taskId) {
		// Only records for this task are kept, so records about other tasks of the same instance
		// are not counted.
		return filter(records("esb"), esb -> taskId.equals(esb.getJSONObject("par4").getJSONObject("OA").getString("taskid")));
	}

	private static String state(JSONObject esb) {
		return esb.getString("par3") + ":" + esb.getJSONObject("par4").getJSONObject("OA").getString("state");
	}

	@Test
	void taskEventsReachTheEsb() {
		HostSupport.clearRecords();
		String instance = HostSupport.start("bill1");
		String task = HostSupport.firstTask(instance);
		// created: the event's record beside CreateTastListener's
		List<JSONObject> created = esbOf(task);
		assertEquals(2, created.size());
		created.forEach(esb -> assertEquals("process:1", state(esb)));

		HostSupport.clearRecords();
		HostSupport.ok("/bpm/reassign", HostSupport.login("u2", "c2"), new JSONObject().fluentPut("taskId", task).fluentPut("assignee", "u3"));
		List<JSONObject> updated = esbOf(task);
		// A reassignment gives exactly one update record, with par1 OA and par2 BPM.
		assertEquals(1, updated.size());
		assertEquals("process:1", state(updated.get(0)));
		assertEquals("OA", updated.get(0).getString("par1"));
		assertEquals("BPM", updated.get(0).getString("par2"));

		HostSupport.clearRecords();
		// Completing the task ends it, which gives one record with state 3.
		HostSupport.ok("/bpm/complete", HostSupport.login("u3", "c2"), new JSONObject().fluentPut("taskId", task));
		List<JSONObject> deleted = esbOf(task);
		assertEquals(1, deleted.size());
		assertEquals("processStautsUpdate:3", state(deleted.get(0)));
	}
}
