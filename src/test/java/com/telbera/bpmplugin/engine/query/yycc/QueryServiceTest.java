package com.telbera.bpmplugin.engine.query.yycc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.core.entity.UserGroupEntity;
import com.galnovex.bpm.core.impl.UserGroupQueryParam;
import com.galnovex.bpm.usercenter.entity.CompanyEntity;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServicesStandIn;

/**
 * The org-centre look-ups the server's reference screens call on QueryService directly.
 */
class QueryServiceTest {

	/**
	 * getInstance is called once per test object, and the total count checked later is kept on
	 * that instance.
	 */
	private final QueryService queries = QueryService.getInstance();

	@BeforeAll
	static void services() {
		ServicesStandIn.start();
	}

	@Test
	void userGroupsPageByPage() {
		UserGroupQueryParam param = new UserGroupQueryParam();
		// The first result is a zero-based offset: skipping 3 of the 8 groups and taking 3 gives
		// p4, p5 and p6.
		param.setFirstResult(3);
		param.setMaxResults(3);

		List<UserGroupEntity> groups = queries.getUserGroup(param);

		assertEquals(Arrays.asList("p4", "p5", "p6"), groups.stream().map(UserGroupEntity::getId).toList());
		assertEquals("财务部经理", groups.get(0).getName());
		// The total of the last group query, 8, is read after the page call, so the count must
		// follow the call it belongs to.
		assertEquals(8, queries.getLastdataCount());
	}

	@Test
	void companyOfAUser() {
		CompanyEntity company = queries.getCompanyByUserId("u5", "");
		assertEquals("c3", company.getId());
		assertEquals("5", company.getOrgLevel());
		assertEquals("c2", company.getParentId());
		assertEquals("000100010001", company.getInnerCode());

		// An unknown user still answers a company object, with a null id.
		assertNull(queries.getCompanyByUserId("nobody", "").getId());
	}

	@Test
	void postDictionaryAndUserPagesAsJson() {
		JSONObject dicts = JSONObject.parseObject(queries.getPostDictByCondition(10, 1, "JL", ""));
		assertEquals(1, dicts.getIntValue("totalCount"));
		assertEquals("pd2", dicts.getJSONArray("content").getJSONObject(0).getString("pk"));
		assertEquals("经理", dicts.getJSONArray("content").getJSONObject(0).getString("name"));

		// Page 1 of size 2 gives the first two of the three users in c2, u2 and u3, so page
		// numbers start at 1 here.
		JSONObject users = JSONObject.parseObject(queries.getUserByCondition(2, 1, "tenant1", null, "", "ft1", "c2"));
		assertEquals(3, users.getIntValue("totalCount"));
		assertEquals(Arrays.asList("u2", "u3"), users.getJSONArray("content").stream().map(user -> ((JSONObject) user).getString("id")).toList());

		// "li" with functional org f2 matches the user whose code is lisi.
		JSONObject byFunctionalOrg = JSONObject.parseObject(queries.getUserByCondition(10, 1, "tenant1", "li", "", "ft1", "f2"));
		assertEquals("lisi", byFunctionalOrg.getJSONArray("content").getJSONObject(0).getString("code"));
	}
}
