/*
 * Hooks into Activiti engine setup as a Spring-managed ProcessEngineConfigurator. When the engine
 * calls configure, it first registers seven list-query implementations (organisation, role, user,
 * user group, department, post dictionary and post level) under QueryKey names in the engine
 * configuration. It then attaches an EntityEventListener to the runtime service. Query
 * registration happens only when the supplied configuration is a BpmEngineConfiguration, while the
 * listener is added for any configuration.
 */
package com.galnovex.bpm.engine.configurator;

import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.engine.query.util.QueryKey;
import com.telbera.bpmplugin.engine.query.yycc.DeptListQuery;
import com.telbera.bpmplugin.engine.query.yycc.OrgListQuery;
import com.telbera.bpmplugin.engine.query.yycc.PostDictListQuery;
import com.telbera.bpmplugin.engine.query.yycc.PostLevelListQuery;
import com.telbera.bpmplugin.engine.query.yycc.RoleListQuery;
import com.telbera.bpmplugin.engine.query.yycc.UserGroupListQuery;
import com.telbera.bpmplugin.engine.query.yycc.UserListQuery;
import com.dorrolin.icop.bpmcenter.eventlistener.EntityEventListener;

import java.util.Properties;

import org.activiti.engine.cfg.ProcessEngineConfigurator;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * yyccBpm组件配置器：设置查询实现，并注册实体事件监听器
 *
 */
@Component("BpmCoherenceCacheConfigurator_UAP_HG")
public class yyccBpmConfigurator implements ProcessEngineConfigurator {

	private static final Logger logger = LoggerFactory.getLogger(yyccBpmConfigurator.class);
	
	/**
	 * Nothing is prepared before engine initialisation; all work is done in configure.
	 */
	@Override
	public void beforeInit(ProcessEngineConfigurationImpl processEngineConfiguration) {
			
	}

	/**
	 * Query registration runs before the listener is added. getRuntimeService() is dereferenced
	 * directly, so the runtime service has to exist on the configuration by the time this is
	 * called.
	 */
	@Override
	public void configure(ProcessEngineConfigurationImpl processEngineConfiguration) {
		
		/**
		 * 绑定外部信息实现类
		 */
		bindBpmRefServices(processEngineConfiguration);
		
		// Passing explicit event types limits dispatch to these three entity events.
		processEngineConfiguration.getRuntimeService().addEventListener(new EntityEventListener(), new ActivitiEventType[]{ActivitiEventType.ENTITY_CREATED,ActivitiEventType.ENTITY_UPDATED,ActivitiEventType.ENTITY_DELETED});
	}
	
	/**
	 * Activiti orders configurators by this value in ascending order, so 101 runs this one after
	 * any configurator reporting a lower priority.
	 */
	@Override
    public int getPriority() {
        return 101;
    }
	
	/**
	 * 缓存设置（未实现）
	 *
	 */
	private void setCache(ProcessEngineConfigurationImpl processEngineConfiguration) { 
		Properties properties = null;
		String defaultDir = null;
		boolean isUse = false;
		if(properties != null) { 
			isUse = Boolean.valueOf(properties.getProperty("coherence.use"));
		}
		if(isUse) { 
		    String url =  properties.getProperty("coherence.configurl");
		    if (url == null || "".equals(url.trim())) { 
		        throw new IllegalArgumentException("'url' can not be null!");
		    } 
		    String cacheName = properties.getProperty("cache-name");
		    String lmodel = properties.getProperty("lmodel");
		    String user = properties.getProperty("user");
		} 
	}
	
	
	/**
	 * 获取SqlSessionFactory
	 *
	 */
	private void bindBpmServices(
			ProcessEngineConfigurationImpl processEngineConfiguration) {
		BpmEngineConfiguration bpmEngineConfiguration =(BpmEngineConfiguration) processEngineConfiguration;
		bpmEngineConfiguration.getSqlSessionFactory();
	}

	/**
	 * 设置外部信息查询
	 *
	 */
	private void bindBpmRefServices(
			ProcessEngineConfigurationImpl processEngineConfiguration) {
		// Other configuration classes receive no queries at all. The QueryKey constants viewQuery,
		// appQuery, viewAppQuery, modelQuery and procDefQuery get no implementation here in either
		// case.
		if(processEngineConfiguration instanceof BpmEngineConfiguration){
			BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) processEngineConfiguration;
			// Keys are the enum constant names, so a lookup by the string "orgQuery" finds this
			// OrgListQuery instance.
			bpmEngineConfiguration.getListQueries().put(QueryKey.orgQuery.name(), new OrgListQuery());
			bpmEngineConfiguration.getListQueries().put(QueryKey.roleQuery.name(), new RoleListQuery());
			bpmEngineConfiguration.getListQueries().put(QueryKey.userQuery.name(), new UserListQuery());
			bpmEngineConfiguration.getListQueries().put(QueryKey.userGroupQuery.name(), new UserGroupListQuery());
			bpmEngineConfiguration.getListQueries().put(QueryKey.deptQuery.name(), new DeptListQuery());
			bpmEngineConfiguration.getListQueries().put(QueryKey.postDictQuery.name(), new PostDictListQuery());
			bpmEngineConfiguration.getListQueries().put(QueryKey.postLevelQuery.name(), new PostLevelListQuery());
		}
	}

	/**
	 * 设置系统管理员所有角色
	 *
	 */
	private void setChiefAdminRoleCodes(ProcessEngineConfigurationImpl processEngineConfiguration) {
	    if(processEngineConfiguration instanceof BpmEngineConfiguration){
	           @SuppressWarnings("unused")
            BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) processEngineConfiguration;
	    }
	}

	/**
	 * 设置系统管理员所有视图及应用
	 *
	 */
	private void setChiefAdminViewAndAppCodes(ProcessEngineConfigurationImpl processEngineConfiguration) { 
		 if(processEngineConfiguration instanceof BpmEngineConfiguration){
		       @SuppressWarnings("unused")
		      BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) processEngineConfiguration;
		 }
	}
	
	/**
	 * 设置普通管理员所有视图
	 *
	 */
	private void setGeneralAdminViewCodes(ProcessEngineConfigurationImpl processEngineConfiguration) { 
		if(processEngineConfiguration instanceof BpmEngineConfiguration){
            
		     BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration) processEngineConfiguration;
		}
	}

}
