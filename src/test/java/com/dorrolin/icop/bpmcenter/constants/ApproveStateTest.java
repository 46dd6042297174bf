/*
 * Checks that ApproveState.getApproveState gives the label for each of its state constants, and
 * that null or an unlisted value such as COMPLETED gets the approving label instead.
 */
package com.dorrolin.icop.bpmcenter.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ApproveStateTest {

	@Test
	void labelsEachEngineStateAndFallsBackToApproving() {
		assertEquals("审批同意", ApproveState.getApproveState(ApproveState.completed));
		assertEquals("审批不通过", ApproveState.getApproveState(ApproveState.ACTIVITI_DELETED));
		assertEquals("任务被取消", ApproveState.getApproveState(ApproveState.deleted));
		assertEquals("驳回", ApproveState.getApproveState(ApproveState.reject));
		assertEquals("作废", ApproveState.getApproveState(ApproveState.delete));
		assertEquals("弃审", ApproveState.getApproveState(ApproveState.withdraw));
		assertEquals("终止", ApproveState.getApproveState(ApproveState.stop));
		assertEquals("审核", ApproveState.getApproveState(ApproveState.disagree_continue));
		assertEquals("收回", ApproveState.getApproveState(ApproveState.callback));
		// Null input gives the fallback label, not an exception.
		assertEquals("审批中", ApproveState.getApproveState(null));
		assertEquals("审批中", ApproveState.getApproveState("COMPLETED"));
	}
}
