/*
 * Reacts to a task reassignment by notifying the new assignee. The short-message, WeChat and
 * easemob senders are queued on the Spring "threadPool" executor, so they run after notify
 * returns, on other threads. The portal message is then sent on the calling thread through the
 * inherited sendMessage. Both the executor and the data source are taken from the web application
 * context reached through the current HTTP request, so notify works only on a thread with a
 * servlet request bound. getMessage overrides the base class to build the portal text.
 */
package com.dorrolin.icop.bpmcenter.changestate.service;

import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpm.util.MessageUtils;
import com.dorrolin.icop.bpmcenter.constants.OperationType;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendHxMessage;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendMessageServiceBase;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendShortMessage;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendWeChatMessage;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AssignmentListener extends SendMessageServiceBase implements TaskListener {
	
	private static final long serialVersionUID = -1656543311134173728L;
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Sends the reassignment notices (WeChat, easemob, SMS) to the new assignee on the thread
	 * pool, and the portal message with the text of getMessage.
	 */
	@Override
	public void notify(DelegateTask delegateTask) {
		logger.info("改派时发消息的监听！");
		// RequestContextHolder yields null when no request is bound to this thread, for example
		// when the engine runs a job in the background, and the cast and call then fail.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
		ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
		ThreadPoolTaskExecutor threadPool = (ThreadPoolTaskExecutor) context.getBean("threadPool");
		DataSource dataSource = (DataSource) context.getBean("dataSource");
		// Only errors raised while handing the tasks to the pool land here, such as a rejected
		// submission; failures inside a sender happen later on a pool thread.
		try {
			threadPool.execute(new SendShortMessage(delegateTask, OperationType.REASSIGNMENT, dataSource));
			threadPool.execute(new SendWeChatMessage(delegateTask, OperationType.REASSIGNMENT, dataSource));
			threadPool.execute(new SendHxMessage(delegateTask, OperationType.REASSIGNMENT));
		} catch (Exception e) {
			logger.error("改派发消息失败", e);
		}
		// Runs even when queuing failed; the sender is the user from the auth header, the only
		// recipient is the new assignee, and formurl is read from the process instance variables.
		sendMessage(AuthHeaderUtils.getUserId(), delegateTask.getProcessInstanceId(), "", Arrays.asList(delegateTask.getAssignee()),
				MessageUtils.getProcInstanceName(delegateTask), MessageUtils.getProcInstanceVar(delegateTask, "formurl"));
	}
	
	/**
	 * Only the starting user's name and the instance name are used; for start user "A" and
	 * instance "Contract X" the text names "A" as the one who reassigned the new approval task
	 * "Contract X".
	 */
	@Override
	public String getMessage(String startUserName, String procInstName, String assigneeName, String deleteReason,String formurl) {
		logger.info("改派门户消息-------------"); 
		return String.format("您有【%s】改派的新审批任务【%s】，请知悉！", startUserName, procInstName);
	}
  
}
