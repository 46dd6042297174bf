package com.dorrolin.icop.bpmcenter.changestate.service;

import com.dorrolin.icop.bpmcenter.sendmessage.service.SendMessageServiceBase;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssignmentListener extends SendMessageServiceBase implements TaskListener {
	
	private static final long serialVersionUID = -1656543311134173728L;
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Does nothing on task events; this class only supplies the reassignment text through
	 * getMessage.
	 */
	@Override
	public void notify(DelegateTask delegateTask) {
	}
	
	@Override
	public String getMessage(String startUserName, String procInstName, String assigneeName, String deleteReason,String formurl) {
		logger.info("改派门户消息-------------"); 
		// Only startUserName and procInstName fill the text; the other arguments are not used.
		return String.format("您有【%s】改派的新审批任务【%s】，请知悉！", startUserName, procInstName);
	}
  
}
