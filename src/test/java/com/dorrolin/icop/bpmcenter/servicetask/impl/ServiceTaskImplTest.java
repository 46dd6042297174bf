/*
 * Tests the service task of the example process. After all tasks are completed, the bill's data is
 * posted once to the URL registered in bpm_taskserv_rest. A missing startUserOrgId variable, or a
 * missing registration, makes the completion fail with HTTP 500.
 */
package com.dorrolin.icop.bpmcenter.servicetask.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.HostSupport.records;

import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.BpmHost;
import standin.HostSupport;
import standin.ServicesStandIn;

/**
 * The example process's service task, posting the bill's data to its registered REST service.
 */
class ServiceTaskImplTest {

	@Test
	void postsTheBillsDataToItsService() {
		// startUserOrgId is given as a start variable and reaches the service as c5.
		String instance = HostSupport.start("bill2", new JSONObject().fluentPut("startUserOrgId", "c5"));
		HostSupport.clearRecords();

		assertEquals(200, HostSupport.completeAll(instance).statusCode());

		List<JSONObject> calls = records("serviceTasks");
		assertEquals(1, calls.size());
		JSONObject call = calls.get(0);
		assertEquals("bill2", call.getString("billId"));
		assertEquals("合同审批单", call.getString("procName"));
		assertEquals("bt2", call.getString("billTypeId"));
		assertEquals("CONTRACT", call.getString("billTypeCode"));
		assertEquals("u1", call.getString("startUserId"));
		assertEquals("c5", call.getString("startUserOrgId"));
	}

	@Test
	void aMissingVariableOrServiceStopsTheProcess() {
		// A null startUserOrgId makes the parameter lookup fail, and the service task adds its own
		// error text, so both texts appear in the body.
		String withoutOrg = HostSupport.start("bill1", new JSONObject().fluentPut("startUserOrgId", null));
		HttpResponse<String> failed = HostSupport.completeAll(withoutOrg);
		assertEquals(500, failed.statusCode());
		assertTrue(failed.body().contains("服务任务返回异常") && failed.body().contains("服务活动获取参数异常"), failed.body());

		JdbcTemplate jdbc = new JdbcTemplate(HostSupport.host().getEngine().getProcessEngineConfiguration().getDataSource());
		String instance = HostSupport.start("bill1");
		// The registration is deleted after the start, so only the service task, reached on
		// completion, finds it missing.
		jdbc.update("DELETE FROM bpm_taskserv_rest WHERE id = ?", BpmHost.SERVICE_TASK_ID);
		try {
			failed = HostSupport.completeAll(instance);
			assertEquals(500, failed.statusCode());
			assertTrue(failed.body().contains("服务活动获取注册服务异常"), failed.body());
			// One task is still open after the failure, so the process stays at its last user
			// task.
			assertEquals(1, HostSupport.tasks(instance).size());
		} finally {
			// The row is put back in finally so that later tests find the service again.
			jdbc.update("INSERT INTO bpm_taskserv_rest (id, url) VALUES (?, ?)", BpmHost.SERVICE_TASK_ID, ServicesStandIn.serviceTaskUrl());
		}
	}
}
