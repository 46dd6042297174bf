/*
 * Tests what happens when a process ends. Completing every task sends the approved state and tells
 * the starter. A callback withdrawal sends the freed state and tells the assignees of the open
 * tasks. A jumptostart withdrawal after one approval tells the starter and the other open-task
 * assignee, and sends no state. Portal messages are read from HostSupport.messages("sys").
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.HostSupport.messages;
import static standin.HostSupport.records;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostSupport;

/**
 * The end of a process: approved to the end, withdrawn, or sent back to the start.
 */
class EndExecutionMessageServiceTest {

	private static void withdraw(String instance, String reason, String userId) {
		// reason selects how the process ends; these tests use callback and jumptostart.
		HostSupport.ok("/bpm/withdraw", HostSupport.login(userId, "c2"), new JSONObject().fluentPut("processInstanceId", instance).fluentPut("reason", reason));
	}

	private static List<String> receivers(JSONObject message) {
		return message.getJSONArray("recevier").toJavaList(String.class);
	}

	@Test
	void theEndApprovesTheBillAndTellsTheStarter() {
		String instance = HostSupport.start("bill1");
		HostSupport.clearRecords();

		assertEquals(200, HostSupport.completeAll(instance).statusCode());

		List<JSONObject> states = records("states");
		// The newest state belongs to the end: state 3 with operationtype 3.
		assertEquals("3", states.get(states.size() - 1).getString("state"));
		assertEquals("3", states.get(states.size() - 1).getString("operationtype"));
		JSONObject portal = messages("sys").get(0);
		assertEquals(Arrays.asList("u1"), receivers(portal));
		assertEquals("你提交的[差旅报销单]已审批完成，请知悉！", portal.getString("subject"));
	}

	@Test
	void withdrawalFreesTheBillAndTellsTheOpenTasksAssignees() {
		String instance = HostSupport.start("bill1");
		HostSupport.clearRecords();

		withdraw(instance, "callback", "u1");

		// Records were cleared after the start, so the first state is the withdrawal's: state 0
		// with operationtype 4.
		JSONObject state = records("states").get(0);
		assertEquals("0", state.getString("state"));
		assertEquals("4", state.getString("operationtype"));
		JSONObject portal = messages("sys").get(0);
		assertEquals(Arrays.asList("u2"), receivers(portal));
		assertEquals("[张三]提交的[差旅报销单]已收回审批，请知悉！", portal.getString("subject"));
	}

	@Test
	void sendingBackToTheStartTellsTheStarterAndTheOthers() {
		String instance = HostSupport.start("bill2");
		HostSupport.ok("/bpm/complete", HostSupport.login("u2", "c2"), new JSONObject().fluentPut("taskId", HostSupport.firstTask(instance)));
		HostSupport.clearRecords();

		// u4 sends the process back after u2 has approved. The starter gets the first portal
		// message and the other open-task holder, u6, gets the second.
		withdraw(instance, "jumptostart", "u4");

		List<JSONObject> portal = messages("sys");
		assertEquals(2, portal.size());
		assertEquals(Arrays.asList("u1"), receivers(portal.get(0)));
		assertEquals("你提交的[合同审批单]已被[赵六]退回，流程终止，请知悉！", portal.get(0).getString("subject"));
		assertEquals(Arrays.asList("u6"), receivers(portal.get(1)));
		assertEquals("[张三]提交的[合同审批单]已被[赵六]退回，流程终止，请知悉！", portal.get(1).getString("subject"));
		// Sending a process back sends no bill state.
		assertEquals(0, records("states").size());
	}
}
