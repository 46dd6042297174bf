package com.galnovex.bpm.engine.impl.persistence.entity;

import com.galnovex.bpm.participant.Participant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.activiti.engine.impl.persistence.entity.TaskEntity;

/**
 * Stand-in for the BPM server's TaskEntityExtend: a copy of a task together with the participants resolved for it (for
 * example the receivers of a rejection). getTaskEntity() gives the task itself, as a
 * TaskEntityExtend.
 */
public class TaskEntityExtend extends TaskEntity {

	private static final long serialVersionUID = 1L;

	private final List<Participant> participants;

	public TaskEntityExtend(TaskEntity task, List<Participant> participants) {
		this.participants = participants;
		try {
			for (Class<?> type = TaskEntity.class; type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(this, field.get(task));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public TaskEntity getTaskEntity() {
		return this;
	}

	public List<Participant> getParticipants() {
		return participants;
	}
}
