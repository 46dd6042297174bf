package com.galnovex.bpm.participant.adapter;

import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BPM server's AbstractParticipantAdapter: base of the participant adapters, which find the users of one
 * participant rule.
 */
public abstract class AbstractParticipantAdapter {

	public abstract List<Participant> find(ProcessParticipantItem item, ParticipantContext context);

	/**
	 * One participant of type "USER" for each user found.
	 */
	protected List<Participant> getResult(ProcessParticipantItem item, UserEntity[] users) {
		List<Participant> result = new ArrayList<Participant>(users.length);
		for (UserEntity user : users) {
			Participant participant = new Participant();
			participant.setId(user.getId());
			participant.setCode(user.getCode());
			participant.setName(user.getName());
			participant.setType("USER");
			result.add(participant);
		}
		return result;
	}
}
