package com.telbera.bpmplugin.engine.query.yycc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.HostSupport;
import standin.ServicesStandIn;

/**
 * The reference lists as the host serves them, from the services stand-in's data.
 */
class ReferenceListTest {

	/**
	 * Sends the conditions as an object. fastjson's parser accepts the single-quoted, unquoted-key
	 * text the tests pass in.
	 */
	private static JSONObject list(String key, int start, int count, String conditions) {
		return (JSONObject) HostSupport.ok("/bpm/list", HostSupport.login("u1", "c1"), new JSONObject().fluentPut("key", key)
				.fluentPut("start", start).fluentPut("count", count).fluentPut("conditions", JSONObject.parseObject(conditions)));
	}

	/**
	 * Collects only each row's id in the order returned, so the tests check membership and order
	 * but no other fields.
	 */
	private static List<String> ids(JSONObject page) {
		List<String> ids = new ArrayList<String>();
		for (Object row : page.getJSONArray("data")) {
			ids.add(((JSONObject) row).getString("id"));
		}
		return ids;
	}

	@Test
	void eachListAnswersFromTheOrgCentre() {
		// With the functional-org code FT01 the org query answers functional orgs; with code 9001
		// it answers company c1 instead.
		assertEquals(Arrays.asList("f2"), ids(list("orgQuery", 0, 10, "{functionOrgType:'ft1',functionOrgTypeCode:'FT01',companyId:'c2'}")));
		assertEquals(Arrays.asList("f2", "f4"), ids(list("orgQuery", 0, 10, "{functionOrgType:'ft1',functionOrgTypeCode:'FT01',companyId:'c2',parentId:'f1'}")));
		assertEquals(Arrays.asList("c1"), ids(list("orgQuery", 0, 10, "{functionOrgType:'ft1',functionOrgTypeCode:'9001',companyId:'c2'}")));
		// Without a parent id only the top departments of c2, d1 and d3, are listed, and parentId
		// d1 narrows the list to d2.
		assertEquals(Arrays.asList("d1", "d3"), ids(list("deptQuery", 0, 10, "{functionOrgType:'ft1',orgpk:'c2'}")));
		assertEquals(Arrays.asList("d2"), ids(list("deptQuery", 0, 10, "{functionOrgType:'ft1',orgpk:'c2',parentId:'d1'}")));
		JSONObject users = list("userQuery", 0, 10, "{deptid:'d4'}");
		assertEquals(Arrays.asList("u5", "u6"), ids(users));
		// Each user row carries nodeType User.
		assertEquals("User", users.getJSONArray("data").getJSONObject(0).getString("nodeType"));
		assertEquals(Arrays.asList("p5", "p6"), ids(list("userGroupQuery", 0, 10, "{deptid:'d4'}")));
		JSONObject roles = list("roleQuery", 0, 10, "{nameOrCodeLike:'CWZG'}");
		assertEquals(Arrays.asList("r4"), ids(roles));
		assertEquals("财务主管", roles.getJSONArray("data").getJSONObject(0).getString("name"));
		assertEquals(Arrays.asList("pd1", "pd2"), ids(list("postDictQuery", 0, 10, "{levelid:'pl1'}")));
		assertEquals(Arrays.asList("pl1", "pl4"), ids(list("postLevelQuery", 0, 10, "{}")));
		assertEquals(Arrays.asList("pl2", "pl3"), ids(list("postLevelQuery", 0, 10, "{parentId:'pl1'}")));
	}

	@Test
	void oneRecordByItsKey() {
		for (String key : new String[] { "userQuery", "roleQuery" }) {
			// The user and role keys both answer the user record for pk u3.
			JSONObject user = (JSONObject) HostSupport.ok("/bpm/list", null, new JSONObject().fluentPut("key", key).fluentPut("pk", "u3"));
			assertEquals("wangwu", user.getString("code"));
			assertEquals("u3", user.getString("pk"));
		}
		for (String key : new String[] { "orgQuery", "deptQuery", "userGroupQuery", "postDictQuery", "postLevelQuery" }) {
			// Each of the other five keys answers, for pk c2, a record whose id is 001.
			JSONObject record = (JSONObject) HostSupport.ok("/bpm/list", null, new JSONObject().fluentPut("key", key).fluentPut("pk", "c2"));
			assertEquals("001", record.getString("id"), key);
		}
	}

	@Test
	void pagesAreCountedByEachServicesBase() {
		// start is an offset: of the three users in c2, skipping 2 leaves only u4, and totalCount
		// still reports all 3.
		JSONObject users = list("userQuery", 2, 2, "{orgValue:'c2'}");
		assertEquals(Arrays.asList("u4"), ids(users));
		assertEquals(3, users.getIntValue("totalCount"));

		// Skipping 2 of the 4 roles and taking 2 leaves r3 and r4.
		JSONObject roles = list("roleQuery", 2, 2, "{}");
		assertEquals(Arrays.asList("r3", "r4"), ids(roles));
		assertEquals(4, roles.getIntValue("totalCount"));

		// Of the two groups in d4, p5 and p6, skipping 1 and taking 1 leaves p6.
		JSONObject groups = list("userGroupQuery", 1, 1, "{deptid:'d4'}");
		assertEquals(Arrays.asList("p6"), ids(groups));
		assertEquals(2, groups.getIntValue("totalCount"));
	}

	@Test
	void orgValueIsTakenInEachOfItsForms() {
		ServicesStandIn.start();
		UserListQuery query = new UserListQuery();
		// The org value is given as a comma-separated string with a trailing comma, a list, a set
		// and an array, and each form must answer u7 and u8.
		List<Object> forms = Arrays.asList("c5,c2,", Arrays.asList("c5"), new LinkedHashSet<String>(Arrays.asList("c5")), new String[] { "c5" });
		for (Object form : forms) {
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("orgValue", form);
			// The tenant id is a single blank rather than a tenant code.
			conditions.put("tenantId", " ");
			ObjectNode page = query.loadDatas(0, 10, null, conditions);
			List<String> ids = new ArrayList<String>();
			for (JsonNode row : page.get("data")) {
				ids.add(row.get("id").asText());
			}
			// The simple class name labels which form of the org value failed.
			assertEquals(Arrays.asList("u7", "u8"), ids, form.getClass().getSimpleName());
		}
	}

	@Test
	void userNodePropertiesAreCopiedIntoUserRows() {
		// A condition prefixed UserNodeProperty_ is copied into each user row under the name after
		// the prefix, here title.
		JSONObject users = list("userQuery", 0, 10, "{deptid:'d4',UserNodeProperty_title:'经理'}");
		assertEquals("经理", users.getJSONArray("data").getJSONObject(0).getString("title"));
	}
}
