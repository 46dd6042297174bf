/*
 * Tests the listeners fired by task events of the example process. A new task sends the bill state
 * and notices over wechat, easemob, note and the ESB. Completing a task sends the approval state,
 * and a reassignment sends reassignment notices to the new assignee without any state. Records are
 * cleared before the action under test, so only that action's effects are counted.
 */
package com.dorrolin.icop.bpmcenter.changestate.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.HostSupport.filter;
import static standin.HostSupport.messages;
import static standin.HostSupport.records;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostSupport;

/**
 * The task listeners of the example process: a new task, an approval, a reassignment.
 */
class TaskListenersTest {

	private static List<String> receivers(List<JSONObject> messages) {
		// Takes the first receiver of each message and sorts them, so the order in which messages
		// were sent does not matter.
		return messages.stream().map(message -> message.getJSONArray("recevier").getString(0)).sorted().toList();
	}

	@Test
	void aNewTaskSetsTheBillStateAndSendsEveryNotice() {
		HostSupport.clearRecords();
		String instance = HostSupport.start("bill1");

		// the first task is created while the process starts, before its execution is stored:
		// the bill stays submitted
		List<JSONObject> firstTaskStates = filter(records("states"), state -> "u2".equals(state.getString("userId")));
		// A single state for u2 shows the listener sent exactly one state for the first task.
		assertEquals(1, firstTaskStates.size());
		assertEquals("1", firstTaskStates.get(0).getString("state"));
		assertEquals("1", firstTaskStates.get(0).getString("operationtype"));
		assertEquals(Arrays.asList("u2"), receivers(messages("wechat")));
		assertEquals(Arrays.asList("u2"), receivers(messages("easemob")));
		assertEquals(Arrays.asList("u2"), receivers(messages("note")));
		// The wechat text carries the process name, and the ESB records include one with the
		// assignee's display name.
		assertTrue(messages("wechat").get(0).getString("content").contains("差旅报销单"));
		assertEquals("lisi", messages("easemob").get(0).getJSONObject("params").getJSONArray("target").getString(0));
		assertTrue(filter(records("esb"), esb -> "李四".equals(esb.getJSONObject("par4").getJSONObject("OA").getString("toname"))).size() > 0);

		HostSupport.clearRecords();
		// Completing u2's task leads to two tasks, for u4 and u6. Each of them gets its own state
		// 2 and its own notices.
		HostSupport.ok("/bpm/complete", HostSupport.login("u2", "c2"), new JSONObject().fluentPut("taskId", HostSupport.firstTask(instance)));

		List<JSONObject> countersignStates = filter(records("states"), state -> !"u2".equals(state.getString("userId")));
		assertEquals(Arrays.asList("u4", "u6"), countersignStates.stream().map(state -> state.getString("userId")).sorted().toList());
		countersignStates.forEach(state -> assertEquals("2", state.getString("state")));
		assertEquals(Arrays.asList("u4", "u6"), receivers(messages("wechat")));
		assertEquals(Arrays.asList("u4", "u6"), receivers(messages("easemob")));
		assertEquals(Arrays.asList("u4", "u6"), receivers(messages("note")));
	}

	@Test
	void approvalSetsTheBillStateToApproving() {
		String instance = HostSupport.start("bill2");
		// Records are cleared after the start, so only the completion's effects are seen.
		HostSupport.clearRecords();

		HostSupport.ok("/bpm/complete", HostSupport.login("u2", "c2"), new JSONObject().fluentPut("taskId", HostSupport.firstTask(instance)));

		// Only u2's state is the approval; the states for the next tasks belong to other users and
		// are filtered out.
		List<JSONObject> approval = filter(records("states"), state -> "u2".equals(state.getString("userId")));
		assertEquals(1, approval.size());
		assertEquals("bill2", approval.get(0).getString("billId"));
		assertEquals("2", approval.get(0).getString("state"));
		assertEquals("2", approval.get(0).getString("operationtype"));
		assertEquals(instance, approval.get(0).getString("bpmId"));
	}

	@Test
	void reassignmentNoticesReachTheNewAssignee() {
		String instance = HostSupport.start("bill1");
		HostSupport.clearRecords();

		// Reassigning u2's task to u3 sends reassignment wording on every channel, all of it to
		// u3.
		HostSupport.ok("/bpm/reassign", HostSupport.login("u2", "c2"),
				new JSONObject().fluentPut("taskId", HostSupport.firstTask(instance)).fluentPut("assignee", "u3"));

		assertEquals("u3", HostSupport.tasks(instance).getJSONObject(0).getString("assignee"));
		JSONObject portal = messages("sys").get(0);
		assertEquals(Arrays.asList("u3"), portal.getJSONArray("recevier").toJavaList(String.class));
		assertEquals("您有【李四】改派的新审批任务【差旅报销单】，请知悉！", portal.getString("subject"));
		assertTrue(messages("note").get(0).getString("content").startsWith("您有一个改派单据"));
		assertTrue(messages("wechat").get(0).getString("content").startsWith("您有改派的待审批单据"));
		assertTrue(messages("easemob").get(0).getJSONObject("params").getString("picdesc").startsWith("您有改派的新审批任务"));
		assertEquals(Arrays.asList("u3"), receivers(messages("easemob")));
		// A reassignment sends no bill state.
		assertEquals(0, records("states").size());
	}
}
