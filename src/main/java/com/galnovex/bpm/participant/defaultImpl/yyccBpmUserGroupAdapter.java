/*
 * Resolves participants as the members of user groups. It collects the distinct group IDs from the
 * item's details, leaving out details typed ORGLIMITBILLINFO, and asks the engine's user service
 * for the users in those groups. It then converts them to participants through the inherited
 * getResult. No details gives null.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantDetail;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.impl.context.Context;

/**
 * 利用用户组数据列表，去查询指定的组用户
 * 
 * 数据为"groupId1,groupId2,groupId3"列表依次罗列
 * 
 *
 */
public class yyccBpmUserGroupAdapter extends AbstractParticipantAdapter {

	public List<Participant> find(
			ProcessParticipantItem processParticipantItem,
			ParticipantContext participantContext) {
		if (processParticipantItem == null)
			throw new IllegalArgumentException(
					"'processParticipantItem' can not be null");
		ProcessParticipantDetail[] processParticipantDetails = processParticipantItem
				.getDetails();
		if (processParticipantDetails == null
				|| processParticipantDetails.length == 0)
			return null;
		List<String> ids = new ArrayList<String>(processParticipantDetails.length);
		for (int i = 0; i < processParticipantDetails.length; i++) {
			String tempStr = processParticipantDetails[i].getId();
			// The duplicate check runs before the type check, and the type match ignores case, so
			// "orglimitbillinfo" is skipped as well.
			if (!ids.contains(tempStr)) {
				// 排除掉单据类型的 组织限定
				String type = (String) processParticipantDetails[i].getOthers().get("type");
				if ("ORGLIMITBILLINFO".equalsIgnoreCase(type)) {
					continue;
				}
				ids.add(tempStr);
			}
		}
		// The user service is taken from the Activiti Context's engine configuration, cast to
		// BpmEngineConfiguration.
		BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) Context
				.getProcessEngineConfiguration();
		List<UserEntity> userList = bpmEngineConfiguration
				.getUserService().getUsersByUserGroupIds(
						ids.toArray(new String[0]));
		List<Participant> list = getResult(processParticipantItem,
				userList.toArray(new UserEntity[0]));
		return list;
	}

}
