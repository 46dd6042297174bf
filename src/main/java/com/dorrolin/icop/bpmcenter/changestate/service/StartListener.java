/*
 * Logs one info line when notified and does nothing more: it pushes no bill status and reads
 * nothing from the execution it receives.
 */
package com.dorrolin.icop.bpmcenter.changestate.service;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @ClassName StartListener
 * 
 *            流程实例启动时的监听，当前仅记录日志。
 */
public class StartListener implements ExecutionListener {
	
	private Log logger = LogFactory.getLog(this.getClass());

	@Override
	public void notify(DelegateExecution delegateExecution) throws Exception {
		logger.info("启动更新单据状态的监听！");
	}

}
