/*
 * Chooses approvers from a field of a business bill fetched over HTTP. Distinct ids are first
 * collected from the item's details, and only the first id is used as the field name in the bill's
 * JSON. The bill id and bill type id come from the current process instance when there is one, and
 * otherwise from AuthHeaderUtils. The field's value is resolved into users through QueryService,
 * and each user found is appended to the result.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantDetail;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.galnovex.bpm.usercenter.entity.StaffEntity;
import com.galnovex.bpm.utils.BpmHttpUtils;
import com.telbera.bpmplugin.engine.query.yycc.ConfigManager;
import com.telbera.bpmplugin.engine.query.yycc.QueryService;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.persistence.entity.VariableInstance;
import org.activiti.engine.impl.persistence.entity.VariableScopeImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class yyccBpmBillInfoAdapter extends AbstractParticipantAdapter{
	
	private static final Logger logger = LoggerFactory.getLogger(yyccBpmBillInfoAdapter.class);
	
	@Override
	public List<Participant> find(ProcessParticipantItem processParticipantItem, ParticipantContext context) {
		if (processParticipantItem == null) {
			throw new IllegalArgumentException("'processParticipantItem' can not be null");
		}
		// 从参与人配置中获取账号的id
		ProcessParticipantDetail[] processParticipantDetails = processParticipantItem.getDetails();
		if (processParticipantDetails == null || processParticipantDetails.length == 0) {
			return null;
		}
		// Applies the same filtering as the other adapters: duplicate ids and
		// ORGLIMITBILLINFO-typed details (case-insensitive) are skipped.
		List<String> ids = new ArrayList<String>(processParticipantDetails.length);
		for (int i = 0; i < processParticipantDetails.length; i++) {
			final String tempStr = processParticipantDetails[i].getId();
			if (!ids.contains(tempStr) && !"ORGLIMITBILLINFO".equalsIgnoreCase((String) processParticipantDetails[i].getOthers().get("type"))) {
				ids.add(tempStr);
			}
		}
		// Null is returned here when no usable id remains. After this point the method returns a
		// list, which may be empty.
		if(ids.size() == 0) {
			return null;
		}
		List<Participant> userList = new ArrayList<>();
		
		String billId = "";
		String billtypeid = "";
		// The process instance is read from the static ParticipantContext accessor; the context
		// parameter is not consulted anywhere in this method.
		ProcessInstance processInstance = ParticipantContext.getProcessInstance();
		logger.info("参与人类型从单据中选择："+"processInstance="+processInstance);
		if(processInstance != null) 
		{
			@SuppressWarnings("unchecked")
			Map<String,VariableInstance> varMap = ((VariableScopeImpl) processInstance).getVariableInstances();
			billId = processInstance.getBusinessKey();
			billtypeid = (String) varMap.get("billtypeId").getValue();
			logger.info("billid和billtypeid从流程实例中取："+"【"+"billId="+billId+";"+"billtypeid="+billtypeid+"】");
		}else {
			
			// With no process instance, both values come from AuthHeaderUtils, and the log line
			// describes this source as thread-local.
			billId = AuthHeaderUtils.getBillId();
			billtypeid = AuthHeaderUtils.getBillTypeId();
			logger.info("billid和billtypeid从threadlocal中取："+"【"+"billId="+billId+";"+"billtypeid="+billtypeid+"】");
		}
		
		
		
		// A new ConfigManager is created and InitConfig is called on every invocation, before the
		// query URL is read from it.
		ConfigManager manager = new ConfigManager();
		manager.InitConfig();
		// The empty authority string is passed unchanged to the HTTP call and to every
		// QueryService lookup below.
		String authority = "";
		String url =  manager.getQuerybillinfourl();
		// Values are concatenated without encoding. For example, billId 42 and type T give
		// "<url>?billId=42&billTypeId=T".
		url = url + "?billId="+billId+"&"+"billTypeId="+billtypeid;
		if(processInstance == null) 
		{
		   // The extra isBillTypeCode=code parameter is added only on the AuthHeaderUtils path,
		   // where no process instance exists.
		   url = url + "&isBillTypeCode=code";
		}
		logger.info("从单据中选择查询单据详细信息url："+url);
		BpmHttpUtils bpmHttpUtils = new BpmHttpUtils();
		JsonNode responseJson = bpmHttpUtils.executeOrgCenterHttpGet(url,authority);
		logger.info("【查询单据详情rest服务返回值：responseJson】"+responseJson);
		// A null response or one with no entries yields the empty list, not null.
		if((responseJson == null) || (responseJson.size() < 1))
		{
		  return userList;
		}
		
		// The Jackson node is re-serialized and parsed with fastjson so that a field can be read
		// back as plain text with getString.
		JSONObject result = JSONObject.parseObject(responseJson.toString());
		// The branch depends on the text of the field. Text with "{" that is not an array is
		// parsed as one object whose "id" is a staff id, which is mapped to its user. Otherwise
		// text with "[" is parsed as an array whose elements' "id" values are used as user ids
		// directly. Any other text without "(" is itself taken as a staff id, so "s1" resolves
		// staff s1. A null field matches no branch and gives an empty list.
		String users = result.getString(ids.get(0));
		String userid = null;
		if(users!= null && users.contains("{") && !users.startsWith("["))
		{
			// One object gives one person, found by mapping the staff id to a staff record and
			// then that record's user id to a participant.
			JSONObject obj = JSONObject.parseObject(users);
			userid = (String) obj.get("id");
			StaffEntity staff = QueryService.getInstance().getStaffByStaffId(userid, authority);
			Participant user = QueryService.getInstance().getUserByUserId(staff.getUserId(), authority);
			userList.add(user);
		}
		else if(users != null && users.contains("["))
		{
			 JSONArray array = JSONArray.parseArray(users);
			 // An empty or unparsable-to-null array adds nothing, leaving the result empty.
			 if(array != null && array.size()>0) {
			  for (int i = 0; i < array.size(); i++) {
			   JSONObject obj = array.getJSONObject(i);
			   String userId = obj.getString("id");
			   Participant user = QueryService.getInstance().getUserByUserId(userId, authority);
			   userList.add(user);
			  }
			 }
		}
		else if(users != null && !users.contains("[") && !users.contains("("))
		{
			// Here the whole field text is the staff id, and it is resolved through the same two
			// lookups as the object case.
			StaffEntity staff = QueryService.getInstance().getStaffByStaffId(users, authority);
			Participant user = QueryService.getInstance().getUserByUserId(staff.getUserId(), authority);
			userList.add(user);
		}
		
		return userList;
	}

}
