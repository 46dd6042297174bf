/*
 * Pushes a bill's new status to an outside service registered for its bill type. Each changeState
 * overload builds a string map with the process instance id, bill type code and id, business key
 * as billId, a user id, operationtype and state. getRegisters then finds the service url in
 * bpm_serv_register, and setRegisterParam and post send the map as URL parameters. analysisResult
 * throws BpmException unless the JSON reply has success true. The data source is the Spring bean
 * "dataSource". The map comes from a ProcessInstance, from a task or execution, or from history
 * read through the engine's CommandContext.
 */
package com.dorrolin.icop.bpmcenter.changestate.service;

import com.galnovex.bpm.BpmException;
import com.galnovex.bpm.utils.ConfigUtils;
import com.galnovex.bpm.utils.user.authority.LoginUtils;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpmcenter.constants.BillStatus;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import net.sf.json.JSONObject;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.HistoricProcessInstanceEntity;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 修改单据状态的工具类，用于各个监听方法。
 *
 */
public class ChangeStateUtils {
	
	private static Log logger = LogFactory.getLog(ChangeStateUtils.class);
	/**
	 * One static RestTemplate is shared by every post call, on whatever thread it runs.
	 */
	private static RestTemplate restTemplate = new RestTemplate();
	/**
	 * 根据参数，得到远程方法的url地址并执行相应的操作。
	 * @param instance
	 * @param billTypeCode
	 * @param billtypeId
	 */
	public static void changeState(ProcessInstance instance,String billTypeCode,String billtypeId) {
		// Unlike the other overloads, any failure here, even a BpmException from the lookup or the
		// reply check, is rethrown as a new BpmException with a generic message and the cause
		// kept.
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("bpmId", instance.getProcessInstanceId());
			// billTypeId holds the type code, not billtypeId; getRegisters matches billtypeid or
			// billTypeCode against the billtypeid column.
			param.put("billTypeId",billTypeCode);
			param.put("billTypeCode", billTypeCode);
			param.put("billtypeid", billtypeId);
			param.put("billId", instance.getBusinessKey());
			param.put("userId", AuthHeaderUtils.getUserId());
			// Submit always uses operation type SUBMIT and state COMMIT, whatever the caller wants.
			param.put("operationtype", OperationType.SUBMIT);
			param.put("state", BillStatus.COMMIT);
			logger.info("提交更新参数："+JSONObject.fromObject(param).toString());
			DataSource dataSource=getDataSource();
			String url = getRegisters(dataSource,param);
			String result = setRegisterParam(url, param);
			analysisResult(result);
		} catch (Exception e) {
			logger.error("提交更新异常", e);
			throw new BpmException("更新单据状态异常！", e);
		}
	
	}

	/**
	 * With needJudge true and no act_ru_execution row for the instance, the registered service
	 * gets state COMMIT and operation type SUBMIT. Otherwise it gets targetState and operationtype.
	 */
	public static void changeState(VariableScope vs, String targetState,String operationtype,boolean needJudge) {
		// getParams runs first because isChangeApproving needs the bpmId it fills in.
		Map<String, String> param = getParams(vs);
		param.put("operationtype", operationtype);
		param.put("state", targetState);
		DataSource dataSource=getDataSource();
		if(needJudge&&isChangeApproving(dataSource,param.get("bpmId"))){
			param.put("operationtype", OperationType.SUBMIT);
			param.put("state", BillStatus.COMMIT);
		}
		logger.info("更新参数："+JSONObject.fromObject(param).toString());
		// The registry lookup ignores the state and operationtype in param; it matches on bill
		// type with a fixed operationtype column value.
		String url = getRegisters(dataSource,param);
		String result = setRegisterParam(url, param);
		analysisResult(result);
	}
	
	/**
	 * As in the VariableScope overload, a needJudge hit sends the request with state and operation
	 * type forced to COMMIT and SUBMIT.
	 */
	public static void changeState(CommandContext commandContext, String targetState,String operationtype,boolean needJudge,String bpmId) {
		// The data source is fetched before getParams because that method may fall back to
		// querying act_hi_varinst with it.
		DataSource dataSource=getDataSource();
		Map<String, String> param = getParams(commandContext,bpmId,dataSource);
		param.put("operationtype", operationtype);
		param.put("state", targetState);
		if(needJudge&&isChangeApproving(dataSource,param.get("bpmId"))){
			param.put("operationtype", OperationType.SUBMIT);
			param.put("state", BillStatus.COMMIT);
		}
		logger.info("更新参数："+JSONObject.fromObject(param).toString());
		String url = getRegisters(dataSource,param);
		String result = setRegisterParam(url, param);
		analysisResult(result);
	}

	/**
	 * Resolves the Spring root context from the servlet context held by AuthHeaderUtils; a missing
	 * "dataSource" bean gives a BpmException, while a missing context makes
	 * getRequiredWebApplicationContext throw.
	 */
	public static DataSource getDataSource() {
		DataSource dataSource = null;
		ServletContext servletContext = AuthHeaderUtils.getServletContext();
		ApplicationContext appContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
		boolean hasDataSource = appContext.containsBean("dataSource");
		if (hasDataSource) {
			dataSource = (DataSource) appContext.getBean("dataSource");
			return dataSource;
		} else {
			throw new BpmException("获取上下文失败，请稍后重试！");
		}
	}

	public static String getRegisters(DataSource dataSource, Map<String, String> param) {
		String url = "";
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The first two values fill the two billtypeid placeholders, so a row keyed by either the
		// bill type id or the bill type code matches; the last two are fixed column values.
		final String[] params = new String[]{param.get("billtypeid"),param.get("billTypeCode"),"0","1"};
		List<Map<String, Object>> registers = jdbc
				.queryForList("select * from bpm_serv_register where (billtypeid= ? or billtypeid= ?) and operationtype= ? and state_flag= ? and dr=0",params);
		// With several matches the first row is used, and with no ORDER BY that is whatever order
		// the database returns; with none, BpmException.
		if (registers != null && registers.size() > 0) {
			Map<String, Object> register = registers.get(0);
			url = register.get("url").toString();
			logger.info("url:"+url);
		} else {
			throw new BpmException("未注册更新服务，更新单据状态失败!");
		}
		return url;
	}

	
	/**
	 * Reads the business key and the billtypeId and billTypeCode variables from the historic
	 * instance; billId stays empty when no instance is found for bpmId.
	 */
	public static Map<String, String> getParams(CommandContext commandContext,String bpmId,DataSource dataSource) {
		String assignee = "";
		String billtypeId = "";
		String billTypeCode ="";
		String billId = "";
		HistoricProcessInstanceEntity processInstance=commandContext.getHistoricProcessInstanceEntityManager().findHistoricProcessInstance(bpmId);
		if(processInstance!=null){
			billId = processInstance.getBusinessKey();
			Map<String, Object> variables=processInstance.getProcessVariables();
			if(variables.get("billtypeId")!=null){
				billtypeId = variables.get("billtypeId").toString();
			}
			if(variables.get("billTypeCode")!=null){
				billTypeCode = variables.get("billTypeCode").toString();
			}
		}
		/** 未从 HistoricProcessInstanceEntity 获取到单据类型时，查询历史变量表 **/
		if(StringUtils.isEmpty(billTypeCode)){
			JdbcTemplate jdbc = new JdbcTemplate(dataSource);
			final Object[] params = new Object[]{bpmId};
			List<Map<String, Object>> registers = jdbc
					.queryForList("SELECT * FROM act_hi_varinst WHERE PROC_INST_ID_  = ? ",params);
			// When no historic variables exist at all, the same "no service registered"
			// BpmException is thrown.
			if (registers != null && registers.size() > 0) {
				// The value is taken from the text_ column, and a later row with the same name
				// overwrites an earlier one.
				for(Map<String, Object> map : registers){
					if(map.get("name_") != null && map.get("name_").equals("billTypeCode")){
						billTypeCode = map.get("text_").toString();
					}
					if(map.get("name_") != null && map.get("name_").equals("billtypeId")){
						billtypeId = map.get("text_").toString();
					}
				}
			}else{
				throw new BpmException("未注册更新服务，更新单据状态失败!");
			}
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("bpmId", bpmId);
		param.put("billTypeId", billTypeCode);
		param.put("billTypeCode", billTypeCode);
		param.put("billtypeid", billtypeId);
		param.put("billId", billId);
		// userId is the current user from the auth header, not the task assignee.
		param.put("userId", AuthHeaderUtils.getUserId());
		return param;
	}
	
	/**
	 * For a task, userId is its assignee; for an execution, it is the current user from the auth
	 * header. Any other scope type leaves bpmId, billId and userId empty and both bill type values
	 * null. A variable that is not set gives a null value in the map.
	 */
	public static Map<String, String> getParams(VariableScope vs) {
		String bpmId = "";
		String assignee = "";
		String billtypeId = "";
		String billTypeCode ="";
		String billId = "";
		if (vs instanceof DelegateTask) {
			DelegateTask dt = (DelegateTask) vs;
			bpmId = dt.getProcessInstanceId();
			assignee = dt.getAssignee();
			billtypeId = dt.getVariable("billtypeId", String.class);
			billTypeCode = dt.getVariable("billTypeCode", String.class);
			billId = dt.getExecution().getProcessBusinessKey();
		} else if (vs instanceof DelegateExecution) {
			DelegateExecution de = (DelegateExecution) vs;
			bpmId = de.getProcessInstanceId();
			assignee = AuthHeaderUtils.getUserId();
			billtypeId = de.getVariable("billtypeId", String.class);
			billTypeCode = de.getVariable("billTypeCode", String.class);
			billId = de.getProcessBusinessKey();
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("bpmId", bpmId);
		param.put("billTypeId", billTypeCode);
		param.put("billTypeCode", billTypeCode);
		param.put("billtypeid", billtypeId);
		param.put("billId", billId);
		param.put("userId", assignee);
		return param;
	}
	
	/**
	 * 是否转至审批状态
	 * @param dataSource
	 * @param procInstId
	 * @return true:转换，false：不转换
	 */
	public static boolean isChangeApproving(DataSource dataSource, String procInstId) {
		// The instance counts as ended when act_ru_execution has no row for it; for example, after
		// its last task completes and it finishes, the query is empty and true is returned.
		boolean result = true;
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		List<Map<String, Object>> list = jdbcTemplate.queryForList("SELECT * FROM act_ru_execution WHERE proc_inst_id_ =?", new Object[] { procInstId });
		if (list != null && list.size() > 0) {
			result = false;
		}
		return result;
	}
	
	public static String setRegisterParam(String url, Map<String, String> param) {
		// 拼接完整url
		if (!url.contains("http")) {
			Properties properties = ConfigUtils.load();
			String servHost = properties.getProperty("serverUrl");
			url = servHost + "/" + url;
		}
		// The values in param reach the service only through formatUrl; the body map passed to
		// post is null.
		String retval = post(LoginUtils.formatUrl(param, url), null);
		return retval;
	}

	/**
	 * Sends a JSON POST with the "authority" header from AuthHeaderUtils and returns the raw reply
	 * body. Any exception from the call, such as an error status or IO failure, is logged and
	 * replaced by a BpmException without its cause.
	 */
	public static String post(String url, Map<String, ?> params) {
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		requestHeaders.add("authority", AuthHeaderUtils.getAuthHeader());
		JSONObject jsonParams = JSONObject.fromObject(params);
		HttpEntity<JSONObject> requestEntity = new HttpEntity<JSONObject>(jsonParams, requestHeaders);
		String result = "";
		try {
			result = restTemplate.postForObject(url, requestEntity, String.class);
		} catch (Exception e) {
			logger.error("更新服务异常", e);
			throw new BpmException("更新服务异常");
		}
		return result;
	}

	/**
	 * A reply that fails to parse gives BpmException; a parsed reply whose success is false throws
	 * with backMsg as the message, so the service's own error text reaches the caller.
	 */
	public static void analysisResult(String jsonString) {
		JSONObject jsonObject = new JSONObject();
		try {
			logger.info("返回值："+jsonString);
			jsonObject = JSONObject.fromObject(jsonString);
		} catch (Exception e) {
			logger.error("返回值解析异常", e);
			throw new BpmException("更新服务返回值异常！");
		}
		if (jsonObject == null || !jsonObject.getBoolean("success")) {
			throw new BpmException(jsonObject.getString("backMsg"));
		}
	}
}
