package com.galnovex.bpm.utils;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.identity.User;
import org.activiti.engine.impl.context.Context;

/**
 * Stand-in for the BPM server's BpmUtilsBean, the "bpmBean" of collection expressions such as ${bpmBean.getUser("g1")}:
 * the ids of the users of the engine identity group with that id. Runs inside an engine command.
 */
public class BpmUtilsBean {

	public List<String> getUser(String key) {
		List<String> ids = new ArrayList<String>();
		for (User user : Context.getProcessEngineConfiguration().getIdentityService().createUserQuery().memberOfGroup(key).orderByUserId().asc().list()) {
			ids.add(user.getId());
		}
		return ids;
	}
}
