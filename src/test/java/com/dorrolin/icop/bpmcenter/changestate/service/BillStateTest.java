/*
 * Tests how bill states reach the state service registered in bpm_serv_register. States are sent
 * when a process starts (the submit), through /bpm/changeState, and through a service found by its
 * type id; other cases fail in the lookup or in the service itself. Each test reads the states
 * that were sent from HostSupport.records("states"), so it either clears the records first or
 * looks only at the newest entry.
 */
package com.dorrolin.icop.bpmcenter.changestate.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.HostSupport.records;

import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.HostSupport;
import standin.ServicesStandIn;

/**
 * Bill states through the registered state service, from a submit and from a command.
 */
class BillStateTest {

	/**
	 * REPLACE INTO lets the insert be repeated with the same id. operationtype '0', state_flag '1'
	 * and dr 0 are fixed; only id, billtypeid and url vary.
	 */
	private static final String REGISTER = "REPLACE INTO bpm_serv_register (id, billtypeid, operationtype, state_flag, dr, url) VALUES (?, ?, '0', '1', 0, ?)";

	private static HttpResponse<String> changeState(String instance, String state, String operationtype, boolean needJudge) {
		return HostSupport.call("/bpm/changeState", HostSupport.login("u2", "c2"), new JSONObject().fluentPut("processInstanceId", instance)
				.fluentPut("state", state).fluentPut("operationtype", operationtype).fluentPut("needJudge", needJudge));
	}

	private static JSONObject lastState() {
		// The newest state is the last one in the list. An empty list makes get throw, so a state
		// must have been sent before this is called.
		List<JSONObject> states = records("states");
		return states.get(states.size() - 1);
	}

	/**
	 * Starts a process whose submit fails with the expected error.
	 */
	private static void submitFails(String billId, String billTypeCode, String expectedError) {
		JSONObject variables = new JSONObject().fluentPut("billTypeCode", billTypeCode).fluentPut("approver", "u2");
		HttpResponse<String> started = HostSupport.call("/bpm/start", HostSupport.login("u1", "c2"),
				new JSONObject().fluentPut("billId", billId).fluentPut("variables", variables));
		// A failed submit shows up as HTTP 500 with the service's error text in the body, and that
		// body is also the assertion message.
		assertEquals(500, started.statusCode());
		assertTrue(started.body().contains(expectedError), started.body());
	}

	@Test
	void submitAndCommandSetTheBillState() {
		HostSupport.clearRecords();
		// After clearRecords, the newest state is the submit, sent for the starter u1 with bill
		// type EXPENSE and type id bt1.
		String instance = HostSupport.start("bill3");
		JSONObject submitted = lastState();
		assertEquals("bill3", submitted.getString("billId"));
		assertEquals(instance, submitted.getString("bpmId"));
		assertEquals("EXPENSE", submitted.getString("billTypeCode"));
		assertEquals("bt1", submitted.getString("billtypeid"));
		assertEquals("u1", submitted.getString("userId"));
		assertEquals("1", submitted.getString("state"));
		assertEquals("1", submitted.getString("operationtype"));

		// Without needJudge, the requested state 4 and operationtype 2 are sent as given, with the
		// caller u2 as the user.
		assertEquals(200, changeState(instance, "4", "2", false).statusCode());
		assertEquals("4", lastState().getString("state"));
		assertEquals("2", lastState().getString("operationtype"));
		assertEquals("u2", lastState().getString("userId"));
		assertEquals("bill3", lastState().getString("billId"));
		// needJudge while the instance runs: the state asked for
		assertEquals(200, changeState(instance, "5", "2", true).statusCode());
		assertEquals("5", lastState().getString("state"));

		// Withdrawing ends the instance, which sets up the case checked next.
		HostSupport.ok("/bpm/withdraw", HostSupport.login("u1", "c2"), new JSONObject().fluentPut("processInstanceId", instance).fluentPut("reason", "callback"));
		// needJudge once it has no execution left: back to submitted
		assertEquals(200, changeState(instance, "5", "2", true).statusCode());
		assertEquals("1", lastState().getString("state"));
		assertEquals("1", lastState().getString("operationtype"));
	}

	@Test
	void aServiceRegisteredUnderTheTypeIdIsFound() {
		// The table is reached through the engine's own data source, so the host sees the rows
		// written here in the same run.
		JdbcTemplate jdbc = new JdbcTemplate(HostSupport.host().getEngine().getProcessEngineConfiguration().getDataSource());
		jdbc.update(REGISTER, "reg-bt9", "bt9", ServicesStandIn.stateServiceUrl());
		try {
			HostSupport.clearRecords();
			// billTypeCode UNREGISTERED has no row, so the service can only be found through the
			// billtypeId bt9 registered above.
			String instance = HostSupport.start("bill3", new JSONObject().fluentPut("billTypeCode", "UNREGISTERED").fluentPut("billtypeId", "bt9"));
			assertEquals(instance, lastState().getString("bpmId"));
			assertEquals("bt9", lastState().getString("billtypeid"));
		} finally {
			// The row is deleted in finally so that later tests never find a service for bt9.
			jdbc.update("DELETE FROM bpm_serv_register WHERE id = 'reg-bt9'");
		}
	}

	@Test
	void errorsOfTheStateService() {
		// NOSUCHTYPE has no registered service. bill9 is a bill the state service rejects, so that
		// service's own error text comes back.
		submitFails("bill3", "NOSUCHTYPE", "未注册更新服务");
		submitFails("bill9", "EXPENSE", "unknown bill: bill9");

		JdbcTemplate jdbc = new JdbcTemplate(HostSupport.host().getEngine().getProcessEngineConfiguration().getDataSource());
		try {
			// TEXT points at the CONFIG_PATH of ServicesStandIn, whose reply is reported as an
			// abnormal return value. GONE points at a path that does not exist, and that is
			// reported as a service error.
			jdbc.update(REGISTER, "reg-TEXT", "TEXT", ServicesStandIn.stateServiceUrl().replace(ServicesStandIn.STATE_PATH, ServicesStandIn.CONFIG_PATH));
			submitFails("bill3", "TEXT", "更新服务返回值异常");
			jdbc.update(REGISTER, "reg-GONE", "GONE", ServicesStandIn.stateServiceUrl().replace(ServicesStandIn.STATE_PATH, "/nowhere"));
			submitFails("bill3", "GONE", "更新服务异常");
		} finally {
			jdbc.update("DELETE FROM bpm_serv_register WHERE id IN ('reg-TEXT', 'reg-GONE')");
		}
	}
}
