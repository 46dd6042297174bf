/*
 * Checks which login fields the host's AuthHeaderFilter exposes for a request, reading the
 * /bpm/login reply as JSON. The fields can come from an authority header, from an icop_context_bpm
 * cookie, from separate tenantid, userId and companyId cookies, or from a cookie whose value is
 * JSON. The later tests cover which source wins, empty cookie values, the ignored /health path,
 * and that nothing carries over between requests.
 */
package com.dorrolin.icop.bpm.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.HostSupport;

/**
 * The login context AuthHeaderFilter keeps for a request of the host, from each of its sources.
 */
class AuthHeaderFilterTest {

	/**
	 * Headers are passed as alternating names and values.
	 */
	private static JSONObject login(String path, String... headers) {
		return JSON.parseObject(HostSupport.call(path, null, new JSONObject(), headers).body());
	}

	private static String encode(String text) {
		// URL-encodes a cookie value so that its commas, equals signs, braces and quotes survive
		// inside the Cookie header.
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	@Test
	void authorityHeaderGivesTheLoginAndTheBillHeadersAreKept() {
		// The authority header holds semicolon-separated key=value pairs. companyId comes back as
		// orgId, and userId comes back as both userId and activitiUser. The headers billid,
		// billTypeId and STARTORGID come back as billId, billTypeId and startOrgId.
		JSONObject login = login("/bpm/login", "authority", "tenantid=t7;companyId=c3;userId=u5;", "billid", "bill2", "billTypeId", "bt2",
				"STARTORGID", "c5");

		assertEquals("t7", login.getString("tenantId"));
		assertEquals("c3", login.getString("orgId"));
		assertEquals("u5", login.getString("userId"));
		assertEquals("u5", login.getString("activitiUser"));
		assertEquals("tenantid=t7;companyId=c3;userId=u5;", login.getString("authHeader"));
		assertEquals("bill2", login.getString("billId"));
		assertEquals("bt2", login.getString("billTypeId"));
		assertEquals("c5", login.getString("startOrgId"));
	}

	@Test
	void contextCookieThenSingleCookiesThenCookieJson() {
		// The context cookie separates its pairs with commas and wins over the separate userId
		// cookie, so userId is u3, not u9.
		JSONObject context = login("/bpm/login", "Cookie", "icop_context_bpm=" + encode("tenantid=t1,companyId=c2,userId=u3,") + "; userId=u9");
		assertEquals("u3", context.getString("userId"));
		assertEquals("c2", context.getString("orgId"));
		assertEquals("t1", context.getString("tenantId"));

		// Separate cookies are joined into authHeader in the order they were given, each pair
		// ending with a semicolon, and the unrelated cookie "other" is dropped.
		JSONObject single = login("/bpm/login", "Cookie", "tenantid=t2; userId=u4; companyId=c4; other=x");
		assertEquals("tenantid=t2;userId=u4;companyId=c4;", single.getString("authHeader"));
		assertEquals("u4", single.getString("activitiUser"));

		// A JSON cookie gives the same three keys, and its extra key x is left out of authHeader.
		JSONObject json = login("/bpm/login", "Cookie", "ctx=" + encode("{\"tenantid\":\"t3\",\"userId\":\"u6\",\"companyId\":\"c3\",\"x\":\"y\"}"));
		assertEquals("tenantid=t3;userId=u6;companyId=c3;", json.getString("authHeader"));
		assertEquals("u6", json.getString("userId"));
	}

	@Test
	void emptyCookieValuesGiveNoLoginFromThem() {
		// An empty context cookie is skipped, so the separate userId cookie alone builds
		// authHeader.
		JSONObject context = login("/bpm/login", "Cookie", "icop_context_bpm=; userId=u9");
		assertEquals("userId=u9;", context.getString("authHeader"));
		assertEquals("u9", context.getString("activitiUser"));

		JSONObject json = login("/bpm/login", "Cookie", "ctx=");
		assertNull(json.getString("userId"));
		assertNull(json.getString("activitiUser"));
	}

	@Test
	void noLoginIsLeftOnTheThreadForTheNextRequest() {
		// Ten logins with a user come first, then requests without one. A user left behind on a
		// reused request thread would show up in the later results.
		for (int i = 0; i < 10; i++) {
			login("/bpm/login", "authority", "tenantid=t1;userId=u5;companyId=c3;");
		}
		for (int i = 0; i < 20; i++) {
			assertEquals("", login("/health").getString("userId"));
			JSONObject withoutUser = login("/bpm/login", "authority", "tenantid=t2;");
			assertEquals("t2", withoutUser.getString("tenantId"));
			assertNull(withoutUser.getString("activitiUser"));
		}
	}

	@Test
	void authorityHeaderWinsOverCookies() {
		JSONObject login = login("/bpm/login", "authority", "tenantid=t1;userId=u2;companyId=c2;", "Cookie", "tenantid=t2; userId=u4");

		assertEquals("u2", login.getString("userId"));
	}

	@Test
	void ignoredPathPassesUntouched() {
		// /health is passed through untouched, so neither the header's userId nor its text comes
		// back.
		JSONObject login = login("/health", "authority", "tenantid=t8;userId=ignored;companyId=c8;");

		assertNotEquals("ignored", login.getString("userId"));
		assertNotEquals("tenantid=t8;userId=ignored;companyId=c8;", login.getString("authHeader"));
	}
}
