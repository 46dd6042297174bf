package com.galnovex.bpm.participant.context;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.pvm.process.ProcessDefinitionImpl;
import org.activiti.engine.runtime.ProcessInstance;

/**
 * Stand-in for the BPM server's ParticipantContext: the execution (and task, if any) the host is resolving participants
 * for, bound to the current thread by the host.
 */
public class ParticipantContext {

	private static final ThreadLocal<ParticipantContext> current = new ThreadLocal<ParticipantContext>();

	private final ExecutionEntity execution;
	private final DelegateTask task;

	public ParticipantContext(ExecutionEntity execution, DelegateTask task) {
		this.execution = execution;
		this.task = task;
	}

	public static void bind(ParticipantContext context) {
		current.set(context);
	}

	public static void unbind() {
		current.remove();
	}

	public static ProcessInstance getProcessInstance() {
		ParticipantContext context = current.get();
		return context == null || context.execution == null ? null : context.execution.getProcessInstance();
	}

	public static DelegateExecution getExecution() {
		ParticipantContext context = current.get();
		return context == null ? null : context.execution;
	}

	public static DelegateTask getTask() {
		ParticipantContext context = current.get();
		return context == null ? null : context.task;
	}

	public ProcessDefinitionImpl getProcessDefinition() {
		return execution.getProcessDefinition();
	}
}
