/*
 * Participant adapter that turns a participant item whose detail ids are user group ids into the
 * users of those groups. It fetches the users through the engine configuration's user service and
 * leaves building the Participant list to the inherited getResult.
 */
package com.telbera.bpmplugin.participant.yyccImpl;

import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantDetail;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.impl.context.Context;

public class BpmUserGroupAdapter extends AbstractParticipantAdapter {
	/**
	 * A null item throws IllegalArgumentException, and an item with no details returns null rather
	 * than an empty list. Detail ids are deduplicated in first-seen order, so ids a, b, a query
	 * groups a and b.
	 */
	public List<Participant> find(ProcessParticipantItem processParticipantItem, ParticipantContext participantContext) {
		if (processParticipantItem == null) {
			throw new IllegalArgumentException("'processParticipantItem' can not be null");
		}
		ProcessParticipantDetail[] processParticipantDetails = processParticipantItem.getDetails();

		if ((processParticipantDetails == null) || (processParticipantDetails.length == 0)) {
			return null;
		}

		List<String> ids = new ArrayList<String>(processParticipantDetails.length);
		for (int i = 0; i < processParticipantDetails.length; i++) {
			String tempStr = processParticipantDetails[i].getId();
			if (!ids.contains(tempStr)) {
				ids.add(tempStr);
			}
		}
		
		// The configuration held by Activiti's Context must be a BpmEngineConfiguration; any other
		// type makes this cast throw ClassCastException.
		BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration)Context.getProcessEngineConfiguration();
		List<UserEntity> userList = bpmEngineConfiguration.getUserService().getUsersByUserGroupIds(ids.toArray(new String[0]));
		List<Participant> list = getResult(processParticipantItem, userList.toArray(new UserEntity[0]));
		
		return list;
		
	}

}
