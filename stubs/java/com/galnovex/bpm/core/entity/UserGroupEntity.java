package com.galnovex.bpm.core.entity;

/**
 * Stand-in for the BPM server's UserGroupEntity: a record with id, code and name.
 */
public class UserGroupEntity {

	private String id;
	private String code;
	private String name;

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
}
