package com.galnovex.bpm.participant;

/**
 * Stand-in for the BPM server's ProcessParticipantItem: one participant rule of a task, its entries and its user filter
 * (an org level such as "GROUP" or "up1").
 */
public class ProcessParticipantItem {

	private ProcessParticipantDetail[] details;
	private String userfilter;

	public ProcessParticipantDetail[] getDetails() {
		return details;
	}

	public void setDetails(ProcessParticipantDetail[] details) {
		this.details = details;
	}

	public String getUserfilter() {
		return userfilter;
	}

	public void setUserfilter(String userfilter) {
		this.userfilter = userfilter;
	}
}
