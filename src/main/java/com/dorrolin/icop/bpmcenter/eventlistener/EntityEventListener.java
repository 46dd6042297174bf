/*
 * Activiti listener that turns task entity creation, update and deletion into an asynchronous
 * SendESBMessage job on the Spring "threadPool" executor. Created and updated tasks are sent with
 * state "1" and deleted ones with "3". Any other event or entity type is ignored. The executor and
 * the web application context are found through the current HTTP request, so the listener expects
 * to run on a request-bound thread. The data source comes from the engine configuration.
 */
package com.dorrolin.icop.bpmcenter.eventlistener;

import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpmcenter.sendmessage.service.SendESBMessage;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

@SuppressWarnings("serial")
public class EntityEventListener implements ActivitiEventListener {

	private static Log LOGGER = LogFactory.getLog(EntityEventListener.class);

	/**
	 * Returning false tells the engine to log an exception from this listener and carry on, rather
	 * than fail the operation that raised the event.
	 */
	@Override
	public boolean isFailOnException() {
		return false;
	}

	@Override
	public void onEvent(ActivitiEvent activitiEvent) {
		// 如果不是entity事件则过滤
		if (!(activitiEvent instanceof ActivitiEntityEvent)) {
			return;
		}

		// 处理entity事件
		ActivitiEntityEvent event = (ActivitiEntityEvent) activitiEvent;
		if (!(event.getEntity() instanceof TaskEntity)) {
			return;
		}
		TaskEntity task = (TaskEntity) event.getEntity();// 获取事件实体对象
		// 如果为空，则不往下进行
		if (task == null) {
			return;
		}
		String state = "";
		// 根据事件类型确定推送ESB的状态，其他事件不处理
		switch (activitiEvent.getType()) {
		// 实体被创建
		case ENTITY_CREATED:
			state = "1";
			break;
		// 实体被删除了
		case ENTITY_DELETED:
			state = "3";
			break;
		// 实体被更新
		case ENTITY_UPDATED:
			state = "1";
			break;
		default:
			return;
		}

		LOGGER.debug("准备ESB参数");

		// Outside a request-bound thread, getRequestAttributes returns null and this line throws.
		// Because isFailOnException is false, the engine continues and no ESB job is queued.
		HttpServletRequest request = (((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
				.getRequest());
		DataSource dataSource = activitiEvent.getEngineServices().getProcessEngineConfiguration().getDataSource();
		ApplicationContext context = WebApplicationContextUtils
				.getWebApplicationContext(request.getServletContext());
		ThreadPoolTaskExecutor threadPool = (ThreadPoolTaskExecutor) context.getBean("threadPool");
		SendESBMessage sendESBMessage = new SendESBMessage(task, "", AuthHeaderUtils.getUserId(),dataSource,state);
		LOGGER.debug("开始启动发送ESB线程");
		threadPool.execute(sendESBMessage);
		
	}

}
