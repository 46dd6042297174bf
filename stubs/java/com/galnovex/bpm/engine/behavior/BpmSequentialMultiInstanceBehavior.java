package com.galnovex.bpm.engine.behavior;

import org.activiti.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

/**
 * Stand-in for the BPM server's BpmSequentialMultiInstanceBehavior: the engine's sequential multi-instance behaviour, made by
 * BpmEngineConfiguration's activity behaviour factory.
 */
public class BpmSequentialMultiInstanceBehavior extends SequentialMultiInstanceBehavior {

	private static final long serialVersionUID = 1L;

	public BpmSequentialMultiInstanceBehavior(ActivityImpl activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
		super(activity, innerActivityBehavior);
	}
}
