/*
 * Plain holder for one historic task's assignee, delete reason, start time and process definition
 * id, with one getter and one setter per field. It keeps no invariants, and any field stays null
 * until it is set.
 */
package com.dorrolin.icop.bpmcenter.model;

import java.sql.Timestamp;

/**
 * 历史任务记录：处理人、删除原因、开始时间、流程定义
 */
public class BpmTaskInfo {

	private String assignee;
	private String deleteReason;
	private Timestamp startTime;
	private String procDefId;

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getDeleteReason() {
		return deleteReason;
	}

	public void setDeleteReason(String deleteReason) {
		this.deleteReason = deleteReason;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}
}
