/*
 * Replaces the candidate list with the head of the process starter's department, found through
 * QueryService using an approval authority read from process variables. When the department
 * records no head, the original candidates are returned unchanged.
 */
package com.galnovex.bpm.participant.filter;

import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.adapter.AbstractParticipantFilterAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.galnovex.bpm.usercenter.entity.DeptEntity;
import com.galnovex.bpm.usercenter.entity.StaffEntity;
import com.telbera.bpmplugin.engine.query.yycc.QueryService;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.identity.Authentication;
import org.apache.commons.lang3.StringUtils;

public class HeadpenserFilter extends AbstractParticipantFilterAdapter{
	@Override
	public List<Participant> filter(List<Participant> findResult, ParticipantContext part) {

		List<Participant> userList = new ArrayList<Participant>();
		// 获取登录用户
		String startUserId = null;
		// Inside an execution the starter comes from the startUserId process variable; outside
		// one, the authenticated user is used instead.
		if (Context.isExecutionContextActive() && null != Context.getExecutionContext().getExecution()) {
			startUserId = Context.getExecutionContext().getProcessInstance().getVariable("startUserId").toString();
		} else {
			startUserId = Authentication.getAuthenticatedUserId();
		}
		String authority = "";
		if (null != ParticipantContext.getTask()) {
			// 获取审批权限
			String processInstanceId = ParticipantContext.getTask().getProcessInstanceId();
			BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) Context
					.getProcessEngineConfiguration();
			List<HistoricVariableInstance> varies = bpmEngineConfiguration.getHistoryService()
					.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).list();
			// Scans all historic variables of the task's process instance; if several are named
			// appoveAuthority, the last non-null value read wins.
			for (HistoricVariableInstance historicVariableInstance : varies) {
				if (historicVariableInstance.getVariableName().equals("appoveAuthority")) {
					if (null != historicVariableInstance.getValue()) {
						authority = historicVariableInstance.getValue().toString();
					}
				}
			}
		}
		// Falls back to the process variable "authority" when no approval authority was recorded
		// and an execution is active.
		if (StringUtils.isEmpty(authority) && Context.isExecutionContextActive()) {
			authority = Context.getExecutionContext().getProcessInstance().getVariable("authority").toString();
		}
		// 查询发起人所在部门的负责人，没有则保留原候选人
		StaffEntity staff = QueryService.getInstance().getStaffByUserId(startUserId, authority);
		DeptEntity dept = QueryService.getInstance().getDeptByUserId(staff.getDeptId(), authority);
		// A head id that is empty or the literal string null means the department has no head; the
		// same input list object is then returned.
		if (StringUtils.isEmpty(dept.getDeptgroupmanId()) || dept.getDeptgroupmanId().equals("null")) {
			userList = findResult;
		} else {
			// The head id is a staff id, resolved first to a staff record and then to its user,
			// which becomes the only candidate.
			StaffEntity headStaff = QueryService.getInstance().getStaffByStaffId(dept.getDeptgroupmanId(), authority);
			Participant headUser = QueryService.getInstance().getUserByUserId(headStaff.getUserId(), authority);
			userList.add(headUser);
		}
		return userList;

	}
}
