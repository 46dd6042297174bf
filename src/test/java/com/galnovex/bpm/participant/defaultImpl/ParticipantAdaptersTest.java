/*
 * Runs each participant adapter against a bill process started through the host, and checks the
 * user ids it resolves. It also covers the results for empty or unknown input, in which the
 * adapters answer either null or an empty list. Each test starts its own instance with
 * HostSupport.start, overriding the starter and start org. Two tests change shared engine state, a
 * definition column and an in-memory completion condition, and each puts the old value back in a
 * finally block so later tests see the definition unchanged.
 */
package com.galnovex.bpm.participant.defaultImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static standin.Participants.find;
import static standin.Participants.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.BpmHost;
import standin.HostSupport;
import standin.Participants;

/**
 * Each participant adapter, resolving for a running bill process through the host.
 */
class ParticipantAdaptersTest {

	/**
	 * Overrides the HostSupport defaults of starter u1 and start org c2; the bill fields still
	 * come from bill1.
	 */
	private static String start(String startUserId, String startUserOrgId) {
		return HostSupport.start("bill1", new JSONObject().fluentPut("startUserId", startUserId).fluentPut("startUserOrgId", startUserOrgId));
	}

	@Test
	void byUserIdFromTheIdentityUsersOrElseFromTheDetails() {
		String instance = start("u1", "c2");

		// The repeated u2 comes back once, and neither u99 nor the ORGLIMITBILLINFO entry appears
		// once an identity user matches.
		assertEquals(Arrays.asList("u2"), find(instance, "BpmUserAdapter", item(null, "u2", "u2", "u99", "c2:ORGLIMITBILLINFO")));
		// u99 alone is still answered, so an id with no identity user is taken from the details
		// rather than dropped.
		assertEquals(Arrays.asList("u99"), find(instance, "BpmUserAdapter", item(null, "u99")));
		// An entry with only a lower-case suffix, or no entry at all, answers null rather than an
		// empty list.
		assertNull(find(instance, "BpmUserAdapter", item(null, "c2:orglimitbillinfo")));
		assertNull(find(instance, "BpmUserAdapter", item(null)));
	}

	@Test
	void byUserGroupInBothAdapters() {
		String instance = start("u1", "c2");

		// Only g1 contributes, u4 and u6; the ORGLIMITBILLINFO-suffixed entry adds nobody.
		assertEquals(Arrays.asList("u4", "u6"), find(instance, "yyccBpmUserGroupAdapter", item(null, "g1", "g2:ORGLIMITBILLINFO")));
		// The full class name works as the adapter name, and no authority header is needed. The
		// result follows the order of the groups: g2 gives u3 and u5, then g1 gives u4 and u6.
		assertEquals(Arrays.asList("u3", "u5", "u4", "u6"),
				Participants.ids(HostSupport.ok("/bpm/participants", null, new JSONObject().fluentPut("processInstanceId", instance)
						.fluentPut("adapter", "com.telbera.bpmplugin.participant.yyccImpl.BpmUserGroupAdapter").fluentPut("item", item(null, "g2", "g1")))));
	}

	@Test
	void byRoleAndByPostFromTheUserCentre() {
		String instance = start("u1", "c2");

		assertEquals(Arrays.asList("u4", "u8"), find(instance, "yyccBpmInRoleAdapter", item(null, "r4", "r4", "r1:ORGLIMITBILLINFO")));
		assertEquals(Arrays.asList("u2", "u6"), find(instance, "yyccBpmPostAdapter", item(null, "p2", "p6")));
	}

	@Test
	void byPostDictionaryWithinTheOrgLimit() {
		// From c3, BRANCHOFFICE is c2, as in OrgUtilsTest.
		String instance = start("u3", "c3");

		assertEquals(Arrays.asList("u2", "u4"), find(instance, "yyccBpmPostDictAdapter", item("BRANCHOFFICE", "pd2")));
		// the org limit from a bill field: a plain id, an object, an array (its last element)
		assertEquals(Arrays.asList("u2", "u4"), find(instance, "yyccBpmPostDictAdapter", item(null, "pd2", "orgId:ORGLIMITBILLINFO")));
		assertEquals(Arrays.asList("u6"), find(instance, "yyccBpmPostDictAdapter", item(null, "org:ORGLIMITBILLINFO", "pd2")));
		// For an array-valued field only its last element is used as the org, which gives u8.
		assertEquals(Arrays.asList("u8"), find(instance, "yyccBpmPostDictAdapter", item(null, "pd2", "orgs:ORGLIMITBILLINFO")));
		// With no values this adapter answers null, not an empty list.
		assertNull(find(instance, "yyccBpmPostDictAdapter", item(null)));
	}

	@Test
	void byRoleDictionaryOnTheGeneralPath() {
		String instance = start("u3", "c3");

		assertEquals(Arrays.asList("u2", "u4"), find(instance, "yyccBpmRoleAdapter", item("up1", "rd2")));
		assertEquals(Arrays.asList("u6"), find(instance, "yyccBpmRoleAdapter", item(null, "rd2", "org:ORGLIMITBILLINFO")));
		assertEquals(Arrays.asList("u8"), find(instance, "yyccBpmRoleAdapter", item(null, "rd4", "orgs:ORGLIMITBILLINFO", "rd4")));
	}

	@Test
	void byRoleDictionaryOnTheFunctionalOrgPath() {
		ProcessEngine engine = HostSupport.host().getEngine();
		JdbcTemplate jdbc = new JdbcTemplate(engine.getProcessEngineConfiguration().getDataSource());
		// The latest version of the example process is the definition that start() instantiates,
		// so the column update below reaches the running instance.
		String definition = engine.getRepositoryService().createProcessDefinitionQuery().processDefinitionKey(BpmHost.PROCESS_KEY)
				.latestVersion().singleResult().getId();
		String instance = start("u3", "c3");
		// The function_org_type column is written straight into the repository table. Code FT01
		// sends the role dictionary down the functional-org path, and code 9001 is tested against
		// it next.
		jdbc.update("UPDATE act_re_procdef SET function_org_type = ? WHERE ID_ = ?", "{\"code\":\"FT01\",\"value\":\"ft1\"}", definition);
		try {
			assertEquals(Arrays.asList("u2", "u4"), find(instance, "yyccBpmRoleAdapter", item("up1", "rd2")));
			jdbc.update("UPDATE act_re_procdef SET function_org_type = ? WHERE ID_ = ?", "{\"code\":\"9001\",\"value\":\"ft1\"}", definition);
			// With code 9001, ORGANIZATION resolves to the starter's own org c3, whose rd2 holder
			// is u6.
			assertEquals(Arrays.asList("u6"), find(instance, "yyccBpmRoleAdapter", item("ORGANIZATION", "rd2")));
		} finally {
			// Clearing the column again keeps the general path for every later test that uses this
			// definition.
			jdbc.update("UPDATE act_re_procdef SET function_org_type = NULL WHERE ID_ = ?", definition);
		}
	}

	@Test
	void fromABillFieldWithOrWithoutAnInstance() {
		String instance = start("u1", "c2");

		assertEquals(Arrays.asList("u3"), find(instance, "yyccBpmBillInfoAdapter", item(null, "applicant")));
		assertEquals(Arrays.asList("u2"), find(instance, "yyccBpmBillInfoAdapter", item(null, "reviewer")));
		assertEquals(Arrays.asList("u4", "u6"), find(instance, "yyccBpmBillInfoAdapter", item(null, "approvers")));
		// A field the bill lacks answers an empty list, while an ORGLIMITBILLINFO field below
		// answers null.
		assertEquals(Collections.emptyList(), find(instance, "yyccBpmBillInfoAdapter", item(null, "missing")));
		assertNull(find(instance, "yyccBpmBillInfoAdapter", item(null, "orgId:ORGLIMITBILLINFO")));

		// A null instance id makes the adapter find the bill from the billid and billTypeId
		// headers; bill2's applicant is u5.
		JSONObject withoutInstance = Participants.request(null, "yyccBpmBillInfoAdapter", null, item(null, "applicant"));
		assertEquals(Arrays.asList("u5"), Participants.ids(HostSupport.ok("/bpm/participants", HostSupport.login("u1", "c1"), withoutInstance,
				"billid", "bill2", "billTypeId", "CONTRACT")));
	}

	@Test
	void theStartersDepartmentHead() {
		assertEquals(Arrays.asList("u6"), find(start("u5", "c3"), "yyccBpmHeadpenserDictAdapter", item(null)));
		// Starter u3 in c2 has no department head, so the answer is an empty list rather than
		// null.
		assertEquals(Collections.emptyList(), find(start("u3", "c2"), "yyccBpmHeadpenserDictAdapter", item(null)));
	}

	@Test
	void fromAnEarlierNodeBySeizeOrCountersign() throws Exception {
		String instance = start("u3", "c2");
		// #bpm_submitter names the instance's starter, u3 from the override, not the u1 default.
		assertEquals(Arrays.asList("u3"), find(instance, "yyccBpmProcessNodeAdapter", item(null, "#bpm_submitter")));
		// seize: no task of the node completed yet, so the current user
		assertEquals(Arrays.asList("u1"), find(instance, "yyccBpmProcessNodeAdapter", item(null, "#approve")));

		// Spins in 50 ms steps until the current millisecond within the second is at most 600, so
		// the completion below starts in the first part of a second.
		while (System.currentTimeMillis() % 1000 > 600) {
			Thread.sleep(50);
		}
		// u2 completes the first task, since HostSupport.start makes u2 the approver.
		HostSupport.ok("/bpm/complete", HostSupport.login("u2", "c2"), new JSONObject().fluentPut("taskId", HostSupport.firstTask(instance)));
		// Once a task of the node is completed, its completer, u2, is answered instead of the
		// current user.
		assertEquals(Arrays.asList("u2"), find(instance, "yyccBpmProcessNodeAdapter", item(null, "#approve")));
		List<String> countersigners = find(instance, "yyccBpmProcessNodeAdapter", item(null, "#countersign"));
		assertEquals(new HashSet<String>(Arrays.asList("u4", "u6")), new HashSet<String>(countersigners));
		// The size check adds what the set comparison cannot, that neither countersigner is listed
		// twice.
		assertEquals(2, countersigners.size());
	}

	@Test
	void aParallelNodeWithoutCompletionConditionIsSeize() {
		ProcessEngine engine = HostSupport.host().getEngine();
		String instance = start("u3", "c2");
		String definitionId = engine.getRuntimeService().createProcessInstanceQuery().processInstanceId(instance).singleResult().getProcessDefinitionId();
		// The deployed definition is the engine's in-memory object, so changing its behaviour
		// affects every later lookup against this definition.
		ProcessDefinitionEntity definition = (ProcessDefinitionEntity) ((RepositoryServiceImpl) engine.getRepositoryService())
				.getDeployedProcessDefinition(definitionId);
		MultiInstanceActivityBehavior countersign = (MultiInstanceActivityBehavior) definition.findActivity("countersign").getActivityBehavior();
		Expression condition = countersign.getCompletionConditionExpression();
		// With the completion condition removed, the multi-instance node is treated as seize, as
		// the following assertion shows.
		countersign.setCompletionConditionExpression(null);
		try {
			// seize: no task of the node completed yet, so the current user
			assertEquals(Arrays.asList("u1"), find(instance, "yyccBpmProcessNodeAdapter", item(null, "#countersign")));
		} finally {
			// Restoring the saved expression keeps the countersign result of
			// fromAnEarlierNodeBySeizeOrCountersign intact whatever order the tests run in.
			countersign.setCompletionConditionExpression(condition);
		}
	}

	@Test
	void orgLimitFromTheBillGivesNothingYet() {
		// This adapter answers null for a bill org-limit field.
		assertNull(find(start("u1", "c2"), "yyccBpmOrglimitBillInfoAdapter", item(null, "orgId:ORGLIMITBILLINFO")));
	}
}
