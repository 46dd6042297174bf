/*
 * Runs when a process execution ends. It chooses recipients and a reason from the deleteReason and
 * the current activity, may update bill state through ChangeStateUtils, and then sends one message
 * via the inherited sendMessage, with text from getMessage. "callback" notifies every open task's
 * assignee and resets the bill to FREE. "jumptostart" notifies open-task assignees other than the
 * header user. Otherwise, reaching the end activity notifies the starter under reason "goover" and
 * marks the bill APPROVED.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpm.util.MessageUtils;
import com.dorrolin.icop.bpmcenter.changestate.service.ChangeStateUtils;
import com.dorrolin.icop.bpmcenter.constants.BillStatus;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.task.Task;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * 流程的结束监听（终止、收回、完成）
 *
 */
@Service
@SuppressWarnings("serial")
public class EndExecutionMessageService extends SendMessageServiceBase implements ExecutionListener {
	private static final Log LOGGER = LogFactory.getLog(EndExecutionMessageService.class);

	private static final long serialVersionUID = -7797278511103825812L;

	@Override
	public void notify(DelegateExecution delegateExecution) throws Exception {
		LOGGER.info("结束的监听");
		ExecutionEntity execution = (ExecutionEntity) delegateExecution;
		String deleteReason=execution.getDeleteReason();
		List<String> receiveAssigneeList=new ArrayList<String>();
		String executionId = delegateExecution.getProcessInstanceId();
		BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) delegateExecution.getEngineServices().getProcessEngineConfiguration();
		// A recorded historic instance is required. When none matches, singleResult gives null and
		// getStartUserId then throws.
		HistoricProcessInstance historicProcessInstance = bpmEngineConfiguration.getHistoryService().createHistoricProcessInstanceQuery().processInstanceId(executionId).singleResult();
		String startUserId=historicProcessInstance.getStartUserId();
		boolean needSendMessage=false;
		LOGGER.info("删除时活动的名称是："+execution.getCurrentActivityName());
		if(null!=deleteReason&&"callback".equals(deleteReason)){
			LOGGER.info("delete："+deleteReason);
			
			// Assignees are added as they are, so an unassigned task adds null. needSendMessage is
			// set only if at least one task exists.
			List<Task> list=delegateExecution.getEngineServices().getTaskService().createTaskQuery().processInstanceId(executionId).list();
			if(list.size()>0){
				for(int i=0;i<list.size();i++){
					receiveAssigneeList.add(list.get(i).getAssignee());
				}
				needSendMessage=true;
			}
			
			LOGGER.info("收回时更新单据状态");
			//审批状态
			ChangeStateUtils.changeState(delegateExecution, BillStatus.FREE, OperationType.CALLBACK, false);

		}else if(null!=deleteReason&&"jumptostart".equals(deleteReason)) {
			LOGGER.info("delete："+deleteReason);
			List<Task> list=delegateExecution.getEngineServices().getTaskService().createTaskQuery().processInstanceId(executionId).list();
			if(list.size()>0){
				for(int i=0;i<list.size();i++){
					// Skips unassigned tasks and the user from the auth header. Unlike in the
					// callback branch, needSendMessage is set even when no recipient remains.
					if(list.get(i).getAssignee()!=null&&!list.get(i).getAssignee().equals(AuthHeaderUtils.getUserId())){
						receiveAssigneeList.add(list.get(i).getAssignee());
					}
				}
			}
			needSendMessage=true;

		}else{
			if(null!=execution.getCurrentActivityName()){
				LOGGER.info("delete："+deleteReason);
				// Only an activity named exactly "结束" counts as the end. Any other named activity
				// sends nothing and changes no state.
				if("结束".equals(execution.getCurrentActivityName())){
					// Overwriting deleteReason with "goover" selects the completion text in
					// getMessage.
					deleteReason = "goover";
					receiveAssigneeList.add(startUserId);
					needSendMessage=true;
					LOGGER.info("流程结束是更新单据状态");
					ChangeStateUtils.changeState(delegateExecution, BillStatus.APPROVED, OperationType.APPROVED, false);
				}
			}else{
				// When there is no activity name, an id containing lowercase "end", such as
				// "endevent1", counts as the end. "EndEvent" does not match.
				if(execution.getActivityId()!=null&&execution.getActivityId().contains("end")){
					LOGGER.info("delete："+deleteReason);
					deleteReason = "goover";
					receiveAssigneeList.add(startUserId);
					needSendMessage=true;
					LOGGER.info("流程结束是更新单据状态");
					ChangeStateUtils.changeState(delegateExecution, BillStatus.APPROVED, OperationType.APPROVED, false);
				}
			}
		}
		if(needSendMessage){
			sendMessage(startUserId, executionId, deleteReason, receiveAssigneeList, MessageUtils.getProcInstanceName(delegateExecution), MessageUtils.getProcInstanceVar(delegateExecution, "formurl"));
		}
	}


	@Override
	protected boolean unCommitFlag() {
		return false;
	}
	
	@Override
	public String getMessage(String startUserName ,String procInstName,String assigneeName,String deleteReason,String formurl) {
		// A reason other than the three handled here yields an empty string.
		String returnMsg="";
		if("callback".equals(deleteReason)){
			returnMsg = "[" + startUserName + "]提交的[" + procInstName + "]已收回审批，请知悉！";
		}else if("jumptostart".equals(deleteReason)){
			returnMsg = "[" + startUserName + "]提交的[" + procInstName + "]已被[" + assigneeName + "]退回，流程终止，请知悉！";
		}else if("goover".equals(deleteReason)){
			returnMsg = "你提交的[" + procInstName + "]已审批完成，请知悉！";
		}
		return returnMsg;
	}

}
