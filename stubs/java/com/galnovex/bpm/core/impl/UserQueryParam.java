package com.galnovex.bpm.core.impl;

import java.util.List;

/**
 * Stand-in for the BPM server's UserQueryParam: user query by ids, organisations, target type or company (org).
 */
public class UserQueryParam extends QueryParam {

	private List<String> ids;
	private List<String> orgIds;
	private String targetType;
	private String org;

	public List<String> getIds() {
		return ids;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}

	public List<String> getOrgIds() {
		return orgIds;
	}

	public UserQueryParam orgIds(List<String> orgIds) {
		this.orgIds = orgIds;
		return this;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}
}
