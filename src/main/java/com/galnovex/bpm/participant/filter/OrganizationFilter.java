/*
 * Passes code "0" to OrgFilterUtil, which skips the ancestor search and keeps only candidates who
 * are users of the process starter's own organization.
 */
package com.galnovex.bpm.participant.filter;

import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.adapter.AbstractParticipantFilterAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.util.List;

public class OrganizationFilter extends AbstractParticipantFilterAdapter{

	@Override
	public List<Participant> filter(List<Participant> findResult,ParticipantContext part) {
		// 0：所有组织
		return OrgFilterUtil.getUserByOrgLimitParam(findResult, part, "0");
	}

}
