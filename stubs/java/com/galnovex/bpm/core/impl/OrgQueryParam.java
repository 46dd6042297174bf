package com.galnovex.bpm.core.impl;

/**
 * Stand-in for the BPM server's OrgQueryParam: organisation query by id or parent.
 */
public class OrgQueryParam extends QueryParam {

	private String orgId;
	private String parent;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
}
