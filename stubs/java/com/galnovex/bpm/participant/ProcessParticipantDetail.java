package com.galnovex.bpm.participant;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the BPM server's ProcessParticipantDetail: one entry of a participant rule; others holds extra keys such as
 * "type".
 */
public class ProcessParticipantDetail {

	private String id;
	private String code;
	private String name;
	private Map<String, Object> others = new HashMap<String, Object>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> getOthers() {
		return others;
	}

	public void setOthers(Map<String, Object> others) {
		this.others = others;
	}
}
