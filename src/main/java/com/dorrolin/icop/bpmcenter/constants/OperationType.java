/*
 * Operation type codes as numeric strings "0" through "9". They overlap in value with BillStatus
 * but not always in meaning: "4" is callback here and not-passed there.
 */
package com.dorrolin.icop.bpmcenter.constants;

/**
 * 操作类型-枚举
 */
public class OperationType {

	public static final String DIRECT = "0"; // 流程新增
	public static final String SUBMIT = "1"; // 提交
	public static final String APPROVE = "2"; // 审批中
	public static final String APPROVED = "3"; // 审批通过
	public static final String CALLBACK = "4"; // 收回

	public static final String UNAPPROVE = "5"; // 不同意
	public static final String REJECT = "6"; // 驳回
	public static final String REJECT_TO_FREE = "7"; // 驳回至自由态
	public static final String UNKNOW = "8";// 未知状态
	public static final String REASSIGNMENT = "9"; // 转办
}
