/*
 * When a task is created, it sends the APPROVING status with operation type APPROVE, with
 * needJudge set, and waits for the reply. It then queues SMS, WeChat, easemob and ESB notices on
 * the Spring thread pool. Because the status update comes first and is not caught, a failing
 * status service throws out of notify, and no notice is queued. The notices use the data source of
 * the engine configuration. ChangeStateUtils instead takes the Spring "dataSource" bean.
 */
package com.dorrolin.icop.bpmcenter.changestate.service;

import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendESBMessage;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendHxMessage;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendShortMessage;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendWeChatMessage;
import com.dorrolin.icop.bpmcenter.constants.BillStatus;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * @ClassName CreateTastListener
 * 
 *            审批时更新单据状态，创建任务时监听器。
 */
public class CreateTastListener implements TaskListener {
	private Log logger = LogFactory.getLog(this.getClass());
	
	@Override
	public void notify(DelegateTask task) {
		logger.info("任务创建时更新单据状态的监听！");
		 // Requires a servlet request bound to the current thread, as the executor bean is looked
		 // up through it.
		 HttpServletRequest request =  ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		 ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
		 ThreadPoolTaskExecutor threadPool = (ThreadPoolTaskExecutor)context.getBean("threadPool");
		 ExecutionEntity entity=(ExecutionEntity) task.getExecution();
		 // The casts require the execution to be an ExecutionEntity and the engine to be
		 // configured with BpmEngineConfiguration.
		 BpmEngineConfiguration bpmEngineConfiguration=(BpmEngineConfiguration) entity.getEngineServices().getProcessEngineConfiguration();
		 DataSource dataSource=bpmEngineConfiguration.getDataSource();
		 ChangeStateUtils.changeState(task, BillStatus.APPROVING, OperationType.APPROVE,true);
		// The try covers building and queuing all four senders, and any failure among them is
		// logged under the WeChat message; failures inside the tasks happen later on pool threads.
		try {
			// An empty operation type is passed here, where AssignmentListener passes
			// REASSIGNMENT; the ESB sender also gets the current user id and a fixed "1".
			SendWeChatMessage sendMessage = new SendWeChatMessage(task, "",dataSource);
			SendHxMessage sendHxMessage = new SendHxMessage(task, "");
			SendShortMessage sendShortMessage = new SendShortMessage(task, "",dataSource);
			SendESBMessage sendESBMessage = new SendESBMessage(task,"",AuthHeaderUtils.getUserId(),dataSource,"1");
			threadPool.execute(sendShortMessage);
		    threadPool.execute(sendMessage);
			threadPool.execute(sendHxMessage);
			threadPool.execute(sendESBMessage);
		} catch (Exception e) {
			logger.error("微信发消息失败",e);
		}
	}
}
