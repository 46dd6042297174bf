package com.galnovex.bpm.engine.behavior;

import org.activiti.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

/**
 * Stand-in for the BPM server's BpmParallelMultiInstanceBehavior: the engine's parallel multi-instance behaviour, made by
 * BpmEngineConfiguration's activity behaviour factory.
 */
public class BpmParallelMultiInstanceBehavior extends ParallelMultiInstanceBehavior {

	private static final long serialVersionUID = 1L;

	public BpmParallelMultiInstanceBehavior(ActivityImpl activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
		super(activity, innerActivityBehavior);
	}
}
