/*
 * Bill status codes, held as numeric strings from "0" for free to "5" for the review stage.
 */
package com.dorrolin.icop.bpmcenter.constants;

/**
 * 单据状态-枚举
 */
public class BillStatus {
	public static final String FREE = "0";// 自由
	public static final String COMMIT = "1"; // 提交
	public static final String APPROVING = "2"; // 审批中
	public static final String APPROVED = "3"; // 审批通过
	public static final String NOPASS = "4"; // 审批不通过
	public static final String APPROVE = "5"; // 审核阶段
}
