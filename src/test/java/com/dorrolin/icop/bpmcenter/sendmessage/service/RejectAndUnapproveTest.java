/*
 * Tests the notices and states that follow when a task is rejected or unapproved through the host.
 * A rejection by the assignee notifies the chosen participants over wechat, note, easemob and the
 * ESB. A rejection by another user sends one portal message to the assignee, and a task without an
 * assignee gets no notices. An unapproval sends state 2 with operationtype 5 and tells the next
 * node's users only when the task holder does it; it must also leave no execution behind on the
 * request thread.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.HostSupport.messages;
import static standin.HostSupport.records;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.HostSupport;
import standin.Participants;

/**
 * Notices of a rejection and of an unapproval, sent through the host.
 */
class RejectAndUnapproveTest {

	private static void call(String operation, String userId, JSONObject body) {
		HostSupport.ok(operation, HostSupport.login(userId, "c2"), body);
	}

	@Test
	void rejectionByTheAssigneeSendsTheRejectionNotices() {
		String instance = HostSupport.start("bill2");
		HostSupport.clearRecords();

		// participants lists who is told of the rejection, here the starter u1.
		call("/bpm/reject", "u2", new JSONObject().fluentPut("taskId", HostSupport.firstTask(instance))
				.fluentPut("participants", new JSONArray().fluentAdd(new JSONObject().fluentPut("id", "u1"))));

		JSONObject wechat = messages("wechat").get(0);
		assertEquals(Arrays.asList("u1"), wechat.getJSONArray("recevier").toJavaList(String.class));
		assertEquals("bpm-reject", wechat.getString("templateId"));
		// keyword2 in wxparams carries bill data, and keyword3 carries the rejecting user's
		// display name.
		assertEquals("HT-001", wechat.getJSONObject("wxparams").getString("keyword2"));
		assertEquals("李四", wechat.getJSONObject("wxparams").getString("keyword3"));
		assertEquals("您有一个单据已被驳回！", messages("note").get(0).getString("subject"));
		assertEquals("【合同审批单】已被驳回，请知悉！", messages("easemob").get(0).getJSONObject("params").getString("picdesc"));
		JSONObject esb = records("esb").get(0).getJSONObject("par4").getJSONObject("OA");
		// The ESB record marks the task with state 0, and this path sends no portal message.
		assertEquals("0", esb.getString("state"));
		assertEquals("processStautsUpdate", records("esb").get(0).getString("par3"));
		assertEquals(0, messages("sys").size());
	}

	@Test
	void rejectionByAnotherUserTellsTheAssignee() {
		String instance = HostSupport.start("bill2");
		HostSupport.clearRecords();

		// u3 is not the assignee u2, so u2 gets a portal message and no wechat notice is sent.
		call("/bpm/reject", "u3", new JSONObject().fluentPut("taskId", HostSupport.firstTask(instance)));

		List<JSONObject> portal = messages("sys");
		assertEquals(1, portal.size());
		assertEquals(Arrays.asList("u2"), portal.get(0).getJSONArray("recevier").toJavaList(String.class));
		assertEquals("[张三]提交的[合同审批单]已被[王五]退回，请知悉！", portal.get(0).getString("subject"));
		// The content links to the bill in the workbench, with the bill path URL-encoded inside
		// the hash route.
		assertTrue(portal.get(0).getString("content").contains("/icop-workbench/#/ifr/%2Fbill%2Fbill2"));
		assertEquals(0, messages("wechat").size());
	}

	@Test
	void aTaskWithoutAssigneeIsRejectedAndUnapprovedWithoutNotices() {
		String instance = HostSupport.start("bill1");
		String task = HostSupport.firstTask(instance);
		// Clearing ASSIGNEE_ directly in act_ru_task leaves the task with no assignee.
		new JdbcTemplate(HostSupport.host().getEngine().getProcessEngineConfiguration().getDataSource())
				.update("UPDATE act_ru_task SET ASSIGNEE_ = NULL WHERE ID_ = ?", task);
		HostSupport.clearRecords();

		call("/bpm/reject", "u3", new JSONObject().fluentPut("taskId", task));
		call("/bpm/unapprove", "u3", new JSONObject().fluentPut("taskId", task));

		// Across both calls only one state is sent and no message is recorded.
		assertEquals(1, records("states").size());
		assertEquals(0, records("messages").size());
	}

	@Test
	void unapprovalLeavesNoExecutionOnTheRequestThread() {
		// Ten unapprovals run first. If one left its execution on a reused request thread, the
		// lookup below would take the head from that instance and not from the logged-in user.
		for (int i = 0; i < 10; i++) {
			String instance = HostSupport.start("bill1");
			call("/bpm/unapprove", "u2", new JSONObject().fluentPut("taskId", HostSupport.firstTask(instance)));
		}
		// without an instance the department-head filter takes the logged-in user's head
		JSONObject request = Participants.request(null, "BpmUserAdapter", "HeadpenserFilter", Participants.item(null, "u2"));
		for (int i = 0; i < 20; i++) {
			// Logged in as u5 in c3, the head is u6 on every one of the 20 calls.
			assertEquals(Arrays.asList("u6"), Participants.ids(HostSupport.ok("/bpm/participants", HostSupport.login("u5", "c3"), request)));
		}
	}

	@Test
	void unapprovalSetsTheStateAndTellsTheNextNodesUsers() {
		String instance = HostSupport.start("bill1");
		String task = HostSupport.firstTask(instance);
		HostSupport.clearRecords();

		call("/bpm/unapprove", "u2", new JSONObject().fluentPut("taskId", task));

		JSONObject state = records("states").get(0);
		assertEquals("2", state.getString("state"));
		assertEquals("5", state.getString("operationtype"));
		JSONObject portal = messages("sys").get(0);
		// The next node's users are u4 and u6, in that order.
		assertEquals(Arrays.asList("u4", "u6"), portal.getJSONArray("recevier").toJavaList(String.class));
		assertEquals("[张三]提交的[差旅报销单]已被[李四]弃审，请知悉！", portal.getString("subject"));

		// by someone who does not hold the task: the state changes, nobody is told
		HostSupport.clearRecords();
		call("/bpm/unapprove", "u3", new JSONObject().fluentPut("taskId", task));
		assertEquals(1, records("states").size());
		assertEquals(0, messages("sys").size());
	}
}
