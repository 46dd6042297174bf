/*
 * Passes level code "5" to OrgFilterUtil, keeping candidates who are users of the starter's
 * level-5 ancestor organization, or of the starter's own organization otherwise.
 */
package com.galnovex.bpm.participant.filter;

import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.adapter.AbstractParticipantFilterAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.util.List;

public class OfficeFilter extends AbstractParticipantFilterAdapter{
	
	@Override
	public List<Participant> filter(List<Participant> findResult,ParticipantContext part) {
		// 5：处室
		return OrgFilterUtil.getUserByOrgLimitParam(findResult, part, "5");
	}

}
