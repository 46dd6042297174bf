/*
 * Task listener that first records a bill state change through ChangeStateUtils. It then notifies
 * the users of the activity that follows the task, but only when the signed-in user is the task's
 * assignee. To find that activity it follows the current activity's first outgoing transition,
 * climbs to the enclosing activity at the same level, and takes the user expression out of that
 * activity's multi-instance collection. The users are resolved through BpmUtilsBean while the
 * execution is set as the engine context. The bill name is read from historic variables and
 * sendMessage from the base class delivers the notice, whose text comes from getMessage and
 * getMessages.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.galnovex.bpm.engine.behavior.BpmParallelMultiInstanceBehavior;
import com.galnovex.bpm.engine.behavior.BpmSequentialMultiInstanceBehavior;
import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.utils.BpmUtilsBean;
import com.dorrolin.icop.bpm.util.MessageUtils;
import com.dorrolin.icop.bpmcenter.changestate.service.ChangeStateUtils;
import com.dorrolin.icop.bpmcenter.constants.BillStatus;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import java.util.List;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.pvm.runtime.InterpretableExecution;
import org.springframework.stereotype.Service;

@Service
public class UnApproveSendMessageService extends SendMessageServiceBase implements TaskListener {

	private static final long serialVersionUID = 8374632266358714226L;
	@Override
	public void notify(DelegateTask task) {
		String bill_code = "";
		String bill_name = "";
		// Runs on every notification, before the assignee check, so the bill state changes even
		// when no message is sent.
		ChangeStateUtils.changeState(task,BillStatus.APPROVING,OperationType.UNAPPROVE,false);

		String assignee = task.getAssignee();
		// Only the user who actually holds the task goes on to the message logic; anyone else,
		// or a task with no assignee, returns here.
		if (assignee == null || !assignee.equals(Authentication.getAuthenticatedUserId())) {
			return;
		}
		// Holds the process instance id; both history queries and the notice use it.
		String executionId=task.getProcessInstanceId();
		ActivityExecution execution= (ActivityExecution) task.getExecution();
        // Sets this execution as the engine's current execution context for the engine calls that
        // follow, up to getUser; it is removed again once they are done.
        Context.setExecutionContext((InterpretableExecution) execution);
        // The engine configuration is cast to the BPM engine's own configuration type to reach its
        // history service.
        BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) execution.getEngineServices().getProcessEngineConfiguration();
		// Starter of the process instance, read from history; it is passed as the first argument
		// of sendMessage.
		String startUserId = bpmEngineConfiguration.getHistoryService()
				.createHistoricProcessInstanceQuery()
				.processInstanceId(executionId)
				.singleResult().getStartUserId();

        // Only the first outgoing transition of the current activity is followed to find the
        // activity whose users get the notice.
        TransitionImpl transition = (TransitionImpl) execution.getActivity().getOutgoingTransitions().get(0);
        ActivityImpl currentActivity = (ActivityImpl) execution.getActivity();
        ActivityImpl destinationFlowElement = transition.getDestination();
        // climb up to the enclosing activity that shares the current activity's parent scope
        while(true) {
			// Stops at the process level, where the parent is no longer an activity, or at an
			// activity that is a sibling of the current one.
			if(!(destinationFlowElement.getParent() instanceof ActivityImpl) || destinationFlowElement.getParent() == currentActivity.getParent())
				break;
			destinationFlowElement =  (ActivityImpl) destinationFlowElement.getParent();
        }
		BpmUtilsBean util = new BpmUtilsBean();
		List<String> receiveAssigneeList = null;
		String needStr = null;
		// Only a parallel or sequential multi-instance target yields a user expression; any other
		// behaviour leaves needStr null and ends the method below.
		if(destinationFlowElement.getActivityBehavior() instanceof BpmParallelMultiInstanceBehavior){
			BpmParallelMultiInstanceBehavior behavior = (BpmParallelMultiInstanceBehavior) destinationFlowElement.getActivityBehavior();
			// Strips the prefix and then the last three characters, so the expression text
			// ${bpmBean.getUser("role1")} becomes role1")} after the replace and role1 after the
			// substring.
			String replace = behavior.getCollectionExpression().getExpressionText().replace("${bpmBean.getUser(\"","");
			needStr = replace.substring(0, replace.length() - 3);
		}else if(destinationFlowElement.getActivityBehavior() instanceof BpmSequentialMultiInstanceBehavior){
			BpmSequentialMultiInstanceBehavior behavior = (BpmSequentialMultiInstanceBehavior) destinationFlowElement.getActivityBehavior();
			String replace = behavior.getCollectionExpression().getExpressionText().replace("${bpmBean.getUser(\"","");
			needStr = replace.substring(0, replace.length() - 3);
		}

		// The context is removed on this early return as well, so it is not left set after the
		// method ends.
		if(needStr==null){
			Context.removeExecutionContext();
			return;
		}
		// getUser runs while the execution context is still set, which is why the removal comes
		// only after it.
		receiveAssigneeList = util.getUser(needStr);
		Context.removeExecutionContext();
		// With no resolved users the history query and the notice are skipped and the method returns.
		if(receiveAssigneeList.size() > 0){
			List<HistoricVariableInstance> varies = bpmEngineConfiguration.getHistoryService().createHistoricVariableInstanceQuery()
					.processInstanceId(executionId).list();


			// Scans historic variables until both billName and billCode are non-empty; an empty
			// stored value does not stop the scan, and a repeat of either name before then
			// overwrites the earlier value.
			for (HistoricVariableInstance var : varies) {
				if(var.getVariableName().equals("billName")) {

					bill_name = var.getValue().toString();
					if (!bill_code.equals(""))
						break;
				}
				if(var.getVariableName().equals("billCode")) {
					bill_code=var.getValue().toString();
					if(!bill_name.equals(""))
						break;
				}

			}
			// The form URL comes from the process instance variable formurl.
			sendMessage(startUserId, executionId, "", receiveAssigneeList, bill_name, MessageUtils.getProcInstanceVar(task, "formurl"));
		}else{
			return;
		}
	}
	

	/**
	 * Builds the notice from the starter, bill and assignee names; isDisApproveCommiter,
	 * nowUserName and formurl do not change the text.
	 */
	public String getMessages(String startUserName,
								 String billName, String assigneeName,
								 boolean isDisApproveCommiter, String nowUserName,String formurl) {
		String returnMsg = "["+startUserName+"]提交的["+billName+"]已被["+assigneeName+"]弃审，请知悉！";
		return returnMsg;
	}


	/**
	 * Fixed at false for this listener.
	 */
	@Override
	protected boolean unCommitFlag() {
		return false;
	}
	
	/**
	 * Same text as getMessages, with procInstName in the bill position; deleteReason and formurl
	 * are not used.
	 */
	@Override  
    public String getMessage(String startUserName,  
    		String procInstName,  String assigneeName, 
    		String deleteReason ,String formurl) {  
		String returnMsg = "["+startUserName+"]提交的["+procInstName+"]已被["+assigneeName+"]弃审，请知悉！";
        return returnMsg;  
    }  

}
