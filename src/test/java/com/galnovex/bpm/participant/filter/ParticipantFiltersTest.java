/*
 * Narrows the holders of all eight posts, p1 to p8, with each org-level filter and with the
 * department-head filter, through the yycc post adapter. The filter works from the starter's org
 * when an instance is given and from the login user and org when none is. The department-head
 * filter replaces the candidates only when a head is found and otherwise leaves all of them.
 */
package com.galnovex.bpm.participant.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.Participants.filter;
import static standin.Participants.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import standin.HostSupport;
import standin.Participants;

/**
 * The org-level filters and the department-head filter, narrowing the holders of every post.
 */
class ParticipantFiltersTest {

	/**
	 * One shared request covering every post, so each filter's answer is just the candidates at
	 * that level.
	 */
	private static final JSONObject EVERY_POST = item(null, "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8");

	private static String start(String startUserId, String startUserOrgId) {
		return HostSupport.start("bill1", new JSONObject().fluentPut("startUserId", startUserId).fluentPut("startUserOrgId", startUserOrgId));
	}

	@Test
	void keepTheCandidatesOfTheStartersOrgAtEachLevel() {
		String fromOffice = start("u5", "c3");
		// From c3, the organization and office filters both keep u5 and u6, the holders in c3
		// itself.
		assertEquals(Arrays.asList("u5", "u6"), filter(fromOffice, "yyccBpmPostAdapter", "OrganizationFilter", EVERY_POST));
		assertEquals(Arrays.asList("u1"), filter(fromOffice, "yyccBpmPostAdapter", "GroupFilter", EVERY_POST));
		assertEquals(Arrays.asList("u2", "u3", "u4"), filter(fromOffice, "yyccBpmPostAdapter", "BranchOfficeFilter", EVERY_POST));
		assertEquals(Arrays.asList("u5", "u6"), filter(fromOffice, "yyccBpmPostAdapter", "OfficeFilter", EVERY_POST));
		// no department above the office: the starter's own org
		assertEquals(Arrays.asList("u5", "u6"), filter(fromOffice, "yyccBpmPostAdapter", "DepartMentFilter", EVERY_POST));

		String fromManagers = start("u5", "c6");
		// From c6 no candidate sits at the manager level, so the answer is empty, while the office
		// filter still keeps u5 and u6.
		assertEquals(Collections.emptyList(), filter(fromManagers, "yyccBpmPostAdapter", "ManagerFilter", EVERY_POST));
		assertEquals(Arrays.asList("u5", "u6"), filter(fromManagers, "yyccBpmPostAdapter", "OfficeFilter", EVERY_POST));
	}

	@Test
	void withoutAnInstanceTheLoggedInUserAndOrgCount() {
		for (String[] filterAndFound : new String[][] { { "OfficeFilter", "[u5, u6]" }, { "HeadpenserFilter", "[u6]" } }) {
			JSONObject request = Participants.request(null, "yyccBpmPostAdapter", filterAndFound[0], EVERY_POST);
			// The list is compared in its string form, so both the order and the members must
			// match.
			assertEquals(filterAndFound[1], String.valueOf(Participants.ids(HostSupport.ok("/bpm/participants", HostSupport.login("u5", "c3"), request))));
		}
	}

	@Test
	void theDepartmentHeadReplacesTheCandidatesWhenThereIsOne() {
		// u5 in c3 has head u6, which replaces all eight candidates.
		assertEquals(Arrays.asList("u6"), filter(start("u5", "c3"), "yyccBpmPostAdapter", "HeadpenserFilter", EVERY_POST));
		// u3 in c2 has no head, so all eight holders come back unchanged and in post order.
		assertEquals(Arrays.asList("u1", "u2", "u3", "u4", "u5", "u6", "u7", "u8"),
				filter(start("u3", "c2"), "yyccBpmPostAdapter", "HeadpenserFilter", EVERY_POST));
	}
}
