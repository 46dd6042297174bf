/*
 * Resolves post-dictionary holders through the yycc post dictionary adapter for a company chosen
 * by an org level or by an up-step, and calls OrgUtils.getUpCompany directly on a three-company
 * line. HostSupport.start fills in u1 as the starter and c2 as the start org, and the helper here
 * replaces only the start org. The start org can be overridden by a STARTORGID header, and the
 * login org is used when the instance has none. An up-step past the top answers an error.
 */
package com.galnovex.bpm.engine.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Participants.find;
import static standin.Participants.item;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.BpmException;
import com.galnovex.bpm.usercenter.entity.CompanyEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostSupport;
import standin.Participants;

/**
 * The company an org limit names, seen through the post dictionary adapter (holders of pd2 in
 * that company), and the walk up the innercode.
 */
class OrgUtilsTest {

	/**
	 * A null start org is still put into the variables, replacing the c2 default;
	 * withoutAStartOrgTheLoginOrgCounts relies on that.
	 */
	private static String start(String startUserOrgId) {
		return HostSupport.start("bill1", new JSONObject().fluentPut("startUserOrgId", startUserOrgId));
	}

	@Test
	void namedLevelsAndUpSteps() {
		String fromOffice = start("c3");
		assertEquals(Arrays.asList("u6"), find(fromOffice, "yyccBpmPostDictAdapter", item("ORGANIZATION", "pd2")));
		// From c3, BRANCHOFFICE and up1 give the same holders of pd2, u2 and u4, so both resolve
		// to the company one step above c3.
		assertEquals(Arrays.asList("u2", "u4"), find(fromOffice, "yyccBpmPostDictAdapter", item("BRANCHOFFICE", "pd2")));
		assertEquals(Arrays.asList("u2", "u4"), find(fromOffice, "yyccBpmPostDictAdapter", item("up1", "pd2")));
		// Two steps up from c3 reaches the top company, whose pd1 holder is u1.
		assertEquals(Arrays.asList("u1"), find(fromOffice, "yyccBpmPostDictAdapter", item("up2", "pd1")));
		// an unknown step is the org itself; a level with no such ancestor is the org itself
		assertEquals(Arrays.asList("u6"), find(fromOffice, "yyccBpmPostDictAdapter", item("up9", "pd2")));
		assertEquals(Arrays.asList("u6"), find(fromOffice, "yyccBpmPostDictAdapter", item("MANAGER", "pd2")));
	}

	@Test
	void theDeepestAncestorAtTheLevelIsChosen() {
		// c8 lies under branch office c7, which lies under branch office c2
		assertEquals(Arrays.asList("u9"), find(start("c8"), "yyccBpmPostDictAdapter", item("BRANCHOFFICE", "pd2")));
	}

	@Test
	void theStartOrgHeaderOverridesTheInstance() {
		JSONObject request = Participants.request(start("c3"), "yyccBpmPostDictAdapter", null, item("ORGANIZATION", "pd2"));
		// The instance was started from c3, whose pd2 holder is u6, yet the answer is u8, so the
		// header org c5 wins over the instance's start org.
		assertEquals(Arrays.asList("u8"), Participants.ids(HostSupport.ok("/bpm/participants", HostSupport.login("u1", "c1"), request, "STARTORGID", "c5")));
	}

	@Test
	void withoutAStartOrgTheLoginOrgCounts() {
		JSONObject request = Participants.request(start(null), "yyccBpmPostDictAdapter", null, item("ORGANIZATION", "pd2"));
		// The login org c3 gives u6, the same answer as an instance started from c3.
		assertEquals(Arrays.asList("u6"), Participants.ids(HostSupport.ok("/bpm/participants", HostSupport.login("u1", "c3"), request)));
	}

	@Test
	void stepsPastTheTopAreAnError() {
		String body = HostSupport.call("/bpm/participants", HostSupport.login("u1", "c1"),
				Participants.request(start("c3"), "yyccBpmPostDictAdapter", null, item("up4", "pd2"))).body();
		// The response body is also the failure message, so a mismatch shows what the host
		// actually answered.
		assertTrue(body.contains("所需上级超出范围"), body);

		List<CompanyEntity> line = new ArrayList<CompanyEntity>();
		// Each inner code adds one 4-character segment to its parent's code, giving a chain from
		// c1 down to c3.
		for (String[] company : new String[][] { { "c1", "0001" }, { "c2", "00010001" }, { "c3", "000100010001" } }) {
			CompanyEntity entity = new CompanyEntity();
			entity.setId(company[0]);
			entity.setInnerCode(company[1]);
			line.add(entity);
		}
		// Counting steps up from c3's code: 0 steps answers c3 itself and 2 steps answers c1. 3
		// steps, one past the top, answers an empty string, and 4 steps throws BpmException.
		assertEquals("c3", OrgUtils.getUpCompany(0, line, "000100010001"));
		assertEquals("c1", OrgUtils.getUpCompany(2, line, "000100010001"));
		assertEquals("", OrgUtils.getUpCompany(3, line, "000100010001"));
		assertThrows(BpmException.class, () -> OrgUtils.getUpCompany(4, line, "000100010001"));
	}
}
