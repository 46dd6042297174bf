/*
 * Returns the head of the process starter's department as the only participant. The starter's id
 * comes from the "startUserId" process variable while an execution context is active, and
 * otherwise from the authenticated user. The lookup chain is starter to staff, staff's department,
 * department's head staff id, and finally that staff member's user.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.galnovex.bpm.usercenter.entity.DeptEntity;
import com.galnovex.bpm.usercenter.entity.StaffEntity;
import com.telbera.bpmplugin.engine.query.yycc.QueryService;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.identity.Authentication;
import org.apache.commons.lang3.StringUtils;

public class yyccBpmHeadpenserDictAdapter extends AbstractParticipantAdapter{

	@Override
	public List<Participant> find(ProcessParticipantItem processParticipantItem, ParticipantContext context) {
		// Neither the participant item nor the context parameter is used, so the result depends
		// only on the starter.
		List<Participant> userList = new ArrayList<Participant>();
		//  获取流程发起人
		String startUserId = null;
		// Both checks are needed: an active context may still have no execution, and only then
		// does the process-variable path apply.
		if(Context.isExecutionContextActive() && null != Context.getExecutionContext().getExecution()){
			 startUserId =Context.getExecutionContext().getProcessInstance().getVariable("startUserId").toString();
		}else{
			startUserId =Authentication.getAuthenticatedUserId();
		}
		String authority = "";
		// 从流程发起人中获取dept
		StaffEntity staff = QueryService.getInstance().getStaffByUserId(startUserId, authority);
		// The staff record's department id is the value passed to getDeptByUserId.
		DeptEntity dept = QueryService.getInstance().getDeptByUserId(staff.getDeptId(), authority);
		// The literal text "null" is treated the same as a missing head id, and both return an
		// empty list.
		if(StringUtils.isEmpty(dept.getDeptgroupmanId()) || dept.getDeptgroupmanId().equals("null")) {
			return userList;
		}
		// 从部门中获取部门负责人
		StaffEntity headStaff = QueryService.getInstance().getStaffByStaffId(dept.getDeptgroupmanId(), authority);
		Participant headUser = QueryService.getInstance().getUserByUserId(headStaff.getUserId(), authority);
		userList.add(headUser);
		
		return userList;
	}

}
