package com.galnovex.bpm.usercenter.entity;

/**
 * Stand-in for the BPM server's StaffEntity: a staff record, linking a user to a department.
 */
public class StaffEntity {

	private String userId;
	private String deptId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
}
