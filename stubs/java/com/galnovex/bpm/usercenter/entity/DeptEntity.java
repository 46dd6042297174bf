package com.galnovex.bpm.usercenter.entity;

/**
 * Stand-in for the BPM server's DeptEntity: a department; deptgroupmanId is the staff id of its head.
 */
public class DeptEntity {

	private String deptgroupmanId;

	public String getDeptgroupmanId() {
		return deptgroupmanId;
	}

	public void setDeptgroupmanId(String deptgroupmanId) {
		this.deptgroupmanId = deptgroupmanId;
	}
}
