/*
 * Collaborators are gathered on each call: the thread pool and data source beans come from the web
 * application context reached through the current HTTP request, and the history service comes from
 * the engine configuration. Notification jobs run on that pool, so notify returns before any of
 * them is sent. The direct-message path runs synchronously through the inherited sendMessage,
 * which takes its text from getMessage.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.engine.impl.persistence.entity.TaskEntityExtend;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpm.util.MessageUtils;
import com.dorrolin.icop.bpmcenter.constants.BillStatus;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Task listener for rejection. When the task's assignee is the logged-in user, the rejection
 * notices go out; otherwise, with no participants given, the assignee gets a portal message.
 */
@SuppressWarnings("serial")
@Service
public class DoRejectSendMessageService extends SendMessageServiceBase implements TaskListener{

	private static Log logger = LogFactory.getLog(DoRejectSendMessageService.class);

	
	private static final long serialVersionUID = -7797278511103825812L;

	@Override
	public void notify(DelegateTask delegateTask){
		// The cast expects the engine to pass its TaskEntityExtend type; any other DelegateTask
		// throws ClassCastException here.
		TaskEntityExtend task=(TaskEntityExtend)delegateTask;
		logger.info("驳回的监听");
		
		ActivityExecution execution = task.getTaskEntity().getExecution();
		HttpServletRequest request = (((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest());
		ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
		ThreadPoolTaskExecutor threadPool = (ThreadPoolTaskExecutor) context.getBean("threadPool");
		BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) execution.getEngineServices().getProcessEngineConfiguration();
		// The DataSource comes from the Spring bean named "dataSource", not from the engine
		// configuration as in EntityEventListener.
		DataSource dataSource = (DataSource) context.getBean("dataSource");
		
		List<String> receiveAssigneeList=new ArrayList<String>();
		String assignee=task.getTaskEntity().getAssignee();
		
		// A task with no assignee takes neither branch.
		if(assignee != null && assignee.equals(Authentication.getAuthenticatedUserId())){
			// 异步发送驳回消息（短信、微信、环信、ESB）
			try {
				// All four jobs are built before any is queued, so a constructor failure sends
				// nothing. The catch only logs, so this branch never fails notify. The jobs run
				// concurrently, so queue order does not fix delivery order.
				SendWeChatMessage sendMessage=new SendWeChatMessage(task.getTaskEntity(),OperationType.REJECT,dataSource);
				SendHxMessage sendHxMessage=new SendHxMessage(task.getTaskEntity(),OperationType.REJECT);
				SendShortMessage sendShortMessage =new SendShortMessage(task, OperationType.REJECT,dataSource);
				SendESBMessage sendESBMessage = new SendESBMessage(task, "", AuthHeaderUtils.getUserId(),dataSource,BillStatus.FREE);
				threadPool.execute(sendShortMessage);
				threadPool.execute(sendMessage);
				threadPool.execute(sendHxMessage);
				
				threadPool.execute(sendESBMessage);
			} catch (Exception e) {
				logger.error("驳回发消息异常",e);
			}
		}
		// 判断当前环节是否有参与者
		if (assignee != null && !assignee.equals(Authentication.getAuthenticatedUserId()) && (task.getParticipants() == null || task.getParticipants().size() <= 0)) {
			logger.info("驳回发消息assignee："+assignee);
			receiveAssigneeList.add(assignee);
			// This holds the process instance id, which keys both the history lookup and
			// sendMessage.
			String executionId = task.getTaskEntity().getProcessInstanceId();
			
			// A recorded historic instance is required. When none matches, singleResult gives null
			// and getStartUserId then throws.
			HistoricProcessInstance historicProcessInstance = bpmEngineConfiguration.getHistoryService().createHistoricProcessInstanceQuery().processInstanceId(executionId).singleResult();
			String startUserId=historicProcessInstance.getStartUserId();
			sendMessage(startUserId, executionId, "", receiveAssigneeList, MessageUtils.getProcInstanceName(task.getTaskEntity()), MessageUtils.getProcInstanceVar(task.getTaskEntity(), "formurl"));
		}
	}

	@Override
	public String getMessage(String startUserName, String procInstName, String assigneeName, String deleteReason, String formurl) {
		// deleteReason and formurl are ignored. Starter A, process P and assignee B give
		// "[A]提交的[P]已被[B]退回，请知悉！".
		String returnMsg = "[" + startUserName + "]提交的[" + procInstName + "]已被[" + assigneeName + "]退回，请知悉！";
		return returnMsg;
	}

	@Override
	protected boolean unCommitFlag() {
		return false;
	}
}
