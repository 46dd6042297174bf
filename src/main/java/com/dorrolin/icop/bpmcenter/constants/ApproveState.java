/*
 * Maps the approval-state codes defined below to Chinese display labels. A null or unrecognized
 * code falls back to the in-progress label 审批中, so the method never returns null.
 */
package com.dorrolin.icop.bpmcenter.constants;

/**
 * 审批单据状态
 */
public class ApproveState {
	public static final String completed="completed";// 审批同意
	public static final String ACTIVITI_DELETED="ACTIVITI_DELETED";// 审批不通过
	public static final String disagree_continue="disagree_continue";// 流程审核
	public static final String reject="reject";// 驳回
	public static final String deleted="deleted";// 取消
	public static final String delete="delete";// 作废
	public static final String stop="stop";// 终止
	public static final String withdraw="withdraw";// 弃审
	public static final String callback="callback";//收回
	public static String getApproveState(String approveState){
		String result="审批中";
		if(approveState==null){
			return result;
		}
		// A switch on a String compares with equals, so matching is case-sensitive: "Completed"
		// falls to the default branch and yields 审批中.
		switch(approveState){
		case completed:result="审批同意";break;
		case ACTIVITI_DELETED:result="审批不通过";break;
		case deleted:result="任务被取消";break;
		case reject:result="驳回";break;
		case delete:result="作废";break;
		case withdraw:result="弃审";break;
		case stop:result="终止";break;
		case disagree_continue:result="审核";break;
		case callback:result="收回";break;
		default:result="审批中";break;
		}
		return result;
	} 
}
