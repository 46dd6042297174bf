package com.galnovex.bpm.engine.conf;

import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.core.impl.UserQueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.identity.User;

/**
 * Stand-in for the BPM server's user service: users read from the engine's identity users and group memberships. An
 * identity user's first name holds the user code and its last name the user name.
 */
public class BpmUserService {

	private final ProcessEngineConfiguration configuration;

	public BpmUserService(ProcessEngineConfiguration configuration) {
		this.configuration = configuration;
	}

	public List<UserEntity> query(UserQueryParam param) {
		List<UserEntity> users = new ArrayList<UserEntity>();
		for (String id : param.getIds()) {
			User user = configuration.getIdentityService().createUserQuery().userId(id).singleResult();
			if (user != null) {
				users.add(toEntity(user));
			}
		}
		return users;
	}

	public List<UserEntity> getUsersByUserGroupIds(String[] groupIds) {
		Set<String> seen = new LinkedHashSet<String>();
		List<UserEntity> users = new ArrayList<UserEntity>();
		for (String groupId : groupIds) {
			Collection<User> members = configuration.getIdentityService().createUserQuery().memberOfGroup(groupId).orderByUserId().asc().list();
			for (User user : members) {
				if (seen.add(user.getId())) {
					users.add(toEntity(user));
				}
			}
		}
		return users;
	}

	private static UserEntity toEntity(User user) {
		UserEntity entity = new UserEntity();
		entity.setId(user.getId());
		entity.setCode(user.getFirstName());
		entity.setName(user.getLastName());
		return entity;
	}
}
