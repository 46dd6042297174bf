package com.galnovex.bpm.participant.adapter;

import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.util.List;

/**
 * Stand-in for the BPM server's AbstractParticipantFilterAdapter: base of the filters that narrow the participants an
 * adapter found.
 */
public abstract class AbstractParticipantFilterAdapter {

	public abstract List<Participant> filter(List<Participant> findResult, ParticipantContext context);
}
