package com.dorrolin.icop.bpmcenter.changestate.service;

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
		// Sends target state "2" with operation type "2"; with needJudge true, nothing is sent if
		// the instance has no running execution.
		ChangeStateUtils.changeState(task, "2", "2",true);
	}
}
