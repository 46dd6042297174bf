package com.dorrolin.icop.bpmcenter.changestate.service;

import com.dorrolin.icop.bpmcenter.constants.BillStatus;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @ClassName ApproveChanger
 * 
 *            审批时更新单据状态。
 */
public class ApproveChanger implements TaskListener {
	private Log logger = LogFactory.getLog(this.getClass());

	@Override
	public void notify(DelegateTask task) {
		logger.info("审批时更新单据状态的监听！");
		// Sends APPROVING with operation type APPROVE; with needJudge true and no running execution
		// of the instance, COMMIT with SUBMIT is sent instead.
		ChangeStateUtils.changeState(task, BillStatus.APPROVING, OperationType.APPROVE,true);
	}
}
