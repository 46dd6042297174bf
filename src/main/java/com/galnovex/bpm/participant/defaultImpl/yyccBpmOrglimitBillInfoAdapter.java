/*
 * find returns null for every item and context, so this adapter yields no participants.
 * Separately, the other adapters in this package skip details whose type is ORGLIMITBILLINFO.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.util.List;

public class yyccBpmOrglimitBillInfoAdapter extends AbstractParticipantAdapter{

	@Override
	public List<Participant> find(ProcessParticipantItem paramProcessParticipantItem, ParticipantContext paramParticipantContext) {
		return null;
	}

}
