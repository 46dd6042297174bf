/*
 * Builds a to-do notification for the assignee of an Activiti task and posts it to the configured
 * maUrl endpoint through HttpUtil.newPost when run. run passes the stored task and type to
 * sendHxMessage. sendHxMessage gets the payload from assemblyParameters, posts it, logs the reply,
 * and catches and logs any exception. assemblyParameters reads the business key, starter and
 * process instance id, and looks up user records for the starter, assignee and owner. It nests the
 * notice under "data", with the wording chosen by the operation type.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.utils.ConfigUtils;
import com.dorrolin.icop.bpm.util.MessageUtils;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendHxMessage implements  Runnable {
	
	private static Log logger = LogFactory.getLog(SendHxMessage.class);
	
	 
	//当前路径
	private static final  String serverUrl = ConfigUtils.load().getProperty("serverUrl");
	
	//地址
	private static final  String basehost = ConfigUtils.load().getProperty("basehost");
	//环信消息发送地址
	private static final String maUrl = ConfigUtils.load().getProperty("maUrl");
	//活动对象
	private DelegateTask dt;
	//消息类型
	private String type;
	
	private SendHxMessage(){
		
	}
	
	/**
	 * type is compared with OperationType.REJECT and REASSIGNMENT; any other value, null included,
	 * produces a new-task notice.
	 */
	public SendHxMessage(DelegateTask dt,String type){
		this.dt = dt;
		this.type = type;
	}
	
	/**
	 * @discription 发送环信消息
	 */
	private void sendHxMessage(DelegateTask dt,String type){
		try{
			logger.info("开始发送环信消息。。。。。。"+this.type);
			Map<String, Object> params = assemblyParameters(dt, type);
			logger.info("环信参数："+params.toString());
			// assemblyParameters always returns an object holding "data", so the post happens
			// whenever assembly completes; any exception during assembly ends in the catch below
			// with nothing sent.
			if(params.size() > 0){
				String result = HttpUtil.newPost(maUrl, params);
				logger.info("环信消息中心返回值："+result);
			}
			logger.info("环信消息发送完成。。。。。。"+this.type);
		}catch(Exception e){
			logger.error("环信消息异常",e);
		}
	}
	/**
	 * @discription 环信参数组装
	 */
	@SuppressWarnings("unchecked")
	private JSONObject assemblyParameters(DelegateTask dt, String typ) {
		JSONObject param = new JSONObject();
		JSONObject result = new JSONObject();
		String billId = "";
		//接收人
		String recevier = dt.getAssignee();
		//流程发起人
		String sendMan = "";
		//流程实例id
		String procInstId = "";
		// Outside the TaskEntity path, all three values are set only when the execution and its
		// business key exist; otherwise they stay empty strings and the URLs carry empty ids.
		if(dt instanceof TaskEntity){
			billId = ((TaskEntity)dt).getProcessInstance().getBusinessKey();
			sendMan = ((TaskEntity)dt).getProcessInstance().getVariable("startUserId",String.class);
			procInstId = ((TaskEntity)dt).getProcessInstance().getProcessInstanceId();
		}else{
			if(dt.getExecution() != null){
				if(dt.getExecution().getProcessBusinessKey() != null){
					billId = dt.getExecution().getProcessBusinessKey();
					sendMan = dt.getVariable("startUserId",String.class);
					procInstId = dt.getProcessInstanceId();
				}
			}
		}
		//相关人员id
		String userIds[] = new String[]{sendMan,recevier,dt.getOwner()};
		//根据id获取Person信息
		logger.info("环信开始获取user信息。。。。。。");
		// An empty default keeps the later lookups from throwing when the user query fails.
		Map<String,JSONObject> users = new HashMap<>();
		try{
			users = UserCenterUtils.getUserByIds(userIds,basehost);
		}catch(Exception e){
			logger.info("环信获取参与人信息获取失败",e);
		}
		String procInstanceName = MessageUtils.getProcInstanceName(dt);  
		String [] channel = new String [] {"easemob"};
		String [] receviers = new String[] {recevier};
		JSONObject hxParams = new JSONObject();
		hxParams.put("msgtype","1");
		hxParams.put("from","任务中心");
		// The target is the assignee's user code; when the lookup has no record for the assignee,
		// this line throws, and sendHxMessage logs the exception without posting.
		List<String> target = Arrays.asList(users.get(recevier).getString("code"));
		hxParams.put("target",target);
		hxParams.put("target_type","users");
		hxParams.put("msg", "您有新的待办任务！");
		hxParams.put("appid","icopapprove");
		hxParams.put("redirect","0");
		// The same billTypeCode process variable fills both the billtype and billtypecode query
		// parameters.
		hxParams.put("url",serverUrl+"/icop-ydyy-mobile/?noneedtitle=true&billid="+billId+"&billtype="+MessageUtils.getProcInstanceVar(dt, "billTypeCode")+"&billtypecode="+MessageUtils.getProcInstanceVar(dt, "billTypeCode")+"&approveType=submit#/approve/approveDetail");
		// Type REJECT builds a rejection notice and REASSIGNMENT a reassignment notice. Any other type builds
		// a new-task notice.
		if(OperationType.REJECT.equals(type)) {
			hxParams.put("picdesc","【"+procInstanceName+"】"+"已被驳回，请知悉！");
			result.put("subject", "您有一个单据已被驳回！");
			result.put("content", "您有一个单据已被驳回！");
		}else if(OperationType.REASSIGNMENT.equals(type)){
			//改派
			if(users.get(dt.getOwner()) != null && users.get(dt.getOwner()).get("name") != null){
				hxParams.put("picdesc", String.format("您有【%s】改派的新审批任务【%s】，请知悉！",users.get(dt.getOwner()).get("name"),procInstanceName));
			}else{
				logger.info("查询改派人失败---------------------------------");
				hxParams.put("picdesc", String.format("您有改派的新审批任务【%s】，请知悉！",procInstanceName));
			}
			result.put("subject", "您有新待审批单据！");
			result.put("content", "您有新待审批单据！");
		}else{
			hxParams.put("picdesc", "您有新审批任务【"+procInstanceName+"】，请知悉！");	
			result.put("subject", "您有新待审批单据！");
			result.put("content", "您有新待审批单据！");
		}
		// For example, procInstId "101", assignee "u1" and billId "B9" give a URL ending in
		// processInstanceId=101&userId=u1&billid=B9.
		String pcurl = String.format(serverUrl+"/yycc-bpm-frontend/#/bpmApprove?processInstanceId=%s&userId=%s&billid=%s", procInstId,recevier,billId);
		
		hxParams.put("pcurl", pcurl);
		result.put("sendman", sendMan);
		result.put("channel", channel);
		// The receiver list always holds exactly one entry, the assignee.
		result.put("recevier", receviers);
		result.put("msgtype", "notice");
		result.put("tenantid",dt.getTenantId());
		result.put("params", hxParams);
		
		// The endpoint receives everything nested under a single "data" key.
		param.put("data", result);
		return param;
	}
	
	@Override
	public void run() {
		sendHxMessage(dt, type);
	}

}
