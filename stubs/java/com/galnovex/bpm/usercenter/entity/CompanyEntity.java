package com.galnovex.bpm.usercenter.entity;

/**
 * Stand-in for the BPM server's CompanyEntity: a company of the org centre; orgLevel is its company type, innerCode its place in the tree (4 characters a level).
 */
public class CompanyEntity {

	private String id;
	private String parentId;
	private String name;
	private String orgLevel;
	private String innerCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrgLevel() {
		return orgLevel;
	}

	public void setOrgLevel(String orgLevel) {
		this.orgLevel = orgLevel;
	}

	public String getInnerCode() {
		return innerCode;
	}

	public void setInnerCode(String innerCode) {
		this.innerCode = innerCode;
	}
}
