package com.galnovex.bpm.engine.conf;

import com.galnovex.bpm.engine.behavior.BpmParallelMultiInstanceBehavior;
import com.galnovex.bpm.engine.behavior.BpmSequentialMultiInstanceBehavior;
import com.galnovex.bpm.engine.query.BaseListQuery;
import com.galnovex.bpm.utils.BpmUtilsBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.activiti.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import org.activiti.engine.impl.cfg.StandaloneProcessEngineConfiguration;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

/**
 * Stand-in for the BPM server's BpmEngineConfiguration: the engine configuration the server builds. It holds the reference
 * list queries by QueryKey name and the user service, makes the Bpm*MultiInstanceBehavior types,
 * and gives expressions the bean "bpmBean".
 */
public class BpmEngineConfiguration extends StandaloneProcessEngineConfiguration {

	private final Map<String, BaseListQuery> listQueries = new LinkedHashMap<String, BaseListQuery>();
	private final BpmUserService userService = new BpmUserService(this);

	public BpmEngineConfiguration() {
		Map<Object, Object> expressionBeans = new HashMap<Object, Object>();
		expressionBeans.put("bpmBean", new BpmUtilsBean());
		setBeans(expressionBeans);
		setActivityBehaviorFactory(new DefaultActivityBehaviorFactory() {
			@Override
			public ParallelMultiInstanceBehavior createParallelMultiInstanceBehavior(ActivityImpl activity, AbstractBpmnActivityBehavior inner) {
				return new BpmParallelMultiInstanceBehavior(activity, inner);
			}

			@Override
			public SequentialMultiInstanceBehavior createSequentialMultiInstanceBehavior(ActivityImpl activity, AbstractBpmnActivityBehavior inner) {
				return new BpmSequentialMultiInstanceBehavior(activity, inner);
			}
		});
	}

	public Map<String, BaseListQuery> getListQueries() {
		return listQueries;
	}

	public BpmUserService getUserService() {
		return userService;
	}
}
