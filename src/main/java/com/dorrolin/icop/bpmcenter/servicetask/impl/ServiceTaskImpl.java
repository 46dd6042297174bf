/*
 * Service task delegate that calls an HTTP endpoint registered in the database when the process
 * reaches the task. The engine injects fieldName, whose JSON text gives the id of the
 * bpm_taskserv_rest row whose url is used. The POST body is built from the process instance's
 * history: its business key, its name and four process variables. The response is only logged, and
 * any failure stops the task with a BpmException.
 */
package com.dorrolin.icop.bpmcenter.servicetask.impl;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.BpmException;
import com.dorrolin.icop.bpmcenter.servicetask.BaseServiceTask;
import com.dorrolin.icop.bpmcenter.utils.BPMUtils;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.history.HistoricProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 流程服务任务实现基类
 */
public class ServiceTaskImpl implements BaseServiceTask {

    protected final static Logger LOGGER = LoggerFactory.getLogger(ServiceTaskImpl.class);

    /**
     * Public so the engine can inject it; its text must be JSON with an id key naming a row of
     * bpm_taskserv_rest.
     */
    public Expression fieldName=null;//上下文设置该属性值
    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        LOGGER.info("服务任务参数："+fieldName.getExpressionText());
        // Failures from both helpers and from the POST are wrapped again here in one BpmException
        // that keeps the cause.
        try{
            String result= BPMUtils.post(this.getTaskServRest(fieldName.getExpressionText()),this.getParam(delegateExecution));
            LOGGER.info("服务任务返回:"+result);

        }catch (Exception e){
            throw new BpmException("服务任务返回异常！",e);
        }
    }

    /**
     * 从流程实例历史中组装调用注册服务的参数
     */
    private Map<String,String> getParam(DelegateExecution delegateExecution){

        try {
            Map<String,String> param=new HashMap<String,String>();
            HistoricProcessInstance historicProcessInstance=delegateExecution.getEngineServices().getHistoryService().createHistoricProcessInstanceQuery()
                    .processInstanceId(delegateExecution.getProcessInstanceId()).includeProcessVariables()
                    .singleResult();
            Map<String, Object> varMap=historicProcessInstance.getProcessVariables();
            param.put("billId",historicProcessInstance.getBusinessKey());
            param.put("procName",historicProcessInstance.getName());
            // Read from the variable billtypeId with a lowercase t but sent as billTypeId; a
            // missing variable throws here and is reported by the catch below.
            param.put("billTypeId",varMap.get("billtypeId").toString());
            param.put("billTypeCode",varMap.get("billTypeCode").toString());
            param.put("startUserId",varMap.get("startUserId").toString());
            param.put("startUserOrgId",varMap.get("startUserOrgId").toString());
            return param;
        }catch (Exception e){
            throw new BpmException("服务活动获取参数异常！");
        }
    }

    /**
     * 按表达式中的id查询注册服务的地址
     */
    private String getTaskServRest(String fields){
        try {
            // Reads fieldName directly rather than the fields argument; execute passes the same
            // text.
            JSONObject params=JSONObject.parseObject(fieldName.getExpressionText());
            JdbcTemplate jdbcTemplate = new JdbcTemplate(BPMUtils.getDataSource());
            String id=params.getString("id");
                // queryForMap needs exactly one matching row; none or several throw and end up as
                // the BpmException below.
                Map<String, Object> result = jdbcTemplate.queryForMap("SELECT * FROM bpm_taskserv_rest where id=?", new String[]{id});
            return result.get("url").toString();
        }catch (Exception e){
            throw new BpmException("服务活动获取注册服务异常！");
        }
    }

}
