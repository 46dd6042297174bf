/*
 * Builds a JSON payload describing an Activiti task and posts it to the configured ESB endpoint
 * whenever the object is run as a Runnable. run calls send only for a non-null task. send has
 * AssemblyParam fill the map, posts it with RestTemplate, logs the reply, and logs any exception
 * instead of rethrowing it. AssemblyParam reads process data from the task's process instance when
 * the task is a TaskEntity, otherwise from the task itself. It then looks up user records for the
 * starter, assignee, owner and operator, and nests the fields under par4, keyed by the target
 * system code. The configuration values are loaded once, in static initializers.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.utils.ConfigUtils;
import com.dorrolin.icop.bpm.util.MessageUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpEntity;
import org.springframework.web.client.RestTemplate;

public class SendESBMessage implements  Runnable {
	
	private static Log LOGGER = LogFactory.getLog(SendESBMessage.class);
	
	//ESB服务访问地址
	private static final  String esbservice = ConfigUtils.load().getProperty("esbservice");
	//当前系统sysCode
	private static final  String esbSource = ConfigUtils.load().getProperty("esbSourceSysCode");
	//目标系统  办公系统 
	private static final  String esbTarget = ConfigUtils.load().getProperty("esbTargetSysCode");
	
	//地址
	private static final  String basehost = ConfigUtils.load().getProperty("basehost");
	//环信消息发送地址
	private static final String maUrl = ConfigUtils.load().getProperty("maUrl");
	//pc访问地址前缀，后接两次编码的表单地址
	private static final String PCURL_PREFIX = "http://portal.example/thirdSys/getIndex?providerId=27&target=";
	//活动对象
	private DelegateTask dt;
	//消息类型
	private String type;
	//发送者
	private String operator;
	//数据源
	private DataSource dataSource;
	//状态   1 发起流程
	private String state;
	
	private SendESBMessage(){
		
	}
	
	/**
	 * state must be non-null because AssemblyParam calls equals on it; "1" marks a process start
	 * and any other value a status update.
	 */
	public SendESBMessage(DelegateTask dt,String type,String operator,DataSource dataSource,String state){
		this.dt = dt;
		this.type = type;
		this.operator = operator;
		this.dataSource = dataSource;
		this.state = state;
	}
	
	/** 
	* @discription 发送相关消息
	*/
	private void send(){
		try{
			LOGGER.info("开始发送ESB消息");
			JSONObject param = new JSONObject();
			AssemblyParam(param);
			LOGGER.info("ESB参数:"+param.toString());
			LOGGER.info("地址:"+esbservice);
			// AssemblyParam always puts par1 to par4 when it returns normally, so this passes
			// whenever assembly succeeds; an exception during assembly skips the post through the
			// catch below.
			if(param.size() > 0){
				RestTemplate restTemplate=  new RestTemplate();
				HttpEntity<JSONObject> requestEntity;
				requestEntity = new HttpEntity<>(param);
				// Posts the JSON object as the request body and returns the response body as text;
				// an HTTP or connection error lands in the catch and is only logged.
				String result = restTemplate.postForObject(esbservice, requestEntity,String.class);
				LOGGER.info("ESB消息中心返回值："+result);
			}
			
		}catch(Exception e){
			LOGGER.error("发送ESB消息失败",e);
		} 
	}
	
	/**
	 * @discription 获取参数
	 */
	@SuppressWarnings("unchecked")
	private void AssemblyParam(Map<String, Object> param){
		//业务id
		String billId = "";
		//接收人
		String recevier = dt.getAssignee();
		//流程发起人
		String sendMan = "";
		//流程实例id
		String procInstId = "";
		//流程实例名字
		String procInstName = "";
		String billTypeId = "";
		String billTypeCode = "";
		//formurl地址
		String formurl = "";
		//maurl地址
		String maurl = "";
		// Set only after every process-instance read succeeds; if the instance is null or any read
		// throws, the fallback block rereads the fields from the task itself.
		boolean fromProcInstance = false;
		if(dt instanceof TaskEntity){
			TaskEntity taskEntity = (TaskEntity)dt;
			if(taskEntity != null){
				try {
					ExecutionEntity procInstance = taskEntity.getProcessInstance();
					if(procInstance != null){
						billId = procInstance.getBusinessKey();
						sendMan =  procInstance.getVariable("startUserId",String.class);
						procInstId = procInstance.getProcessInstanceId();
						procInstName = procInstance.getName();
						billTypeId = procInstance.getVariable("billtypeId", String.class);
						billTypeCode = procInstance.getVariable("billTypeCode", String.class);
						formurl = procInstance.getVariable("formurl", String.class);
						maurl = procInstance.getVariable("maurl", String.class);
						fromProcInstance = true;
					}
				} catch (Exception e) {
					LOGGER.error("从taskentity中获取变量信息失败", e);
					//出现异常,忽略
				}
			}
		}
		
		if(fromProcInstance == false){
			try{
				procInstId = dt.getProcessInstanceId();
				// On this path the title comes from the task's own name, whereas the TaskEntity
				// path uses the process instance name.
				procInstName = dt.getName();
				if(dt.getExecution() != null){
					if(dt.getExecution().getProcessBusinessKey() != null){
						billId = dt.getExecution().getProcessBusinessKey();
					}
				}
				sendMan = dt.getVariable("startUserId",String.class);
				billTypeId = dt.getVariable("billtypeId", String.class);
				billTypeCode = dt.getVariable("billTypeCode", String.class);
				formurl = dt.getVariable("formurl", String.class);
				maurl = dt.getVariable("maurl", String.class);
			}catch(Exception e){
				LOGGER.error("从Execution中获取变量信息失败", e);
			}
		}
		//相关人员id
		String userIds[] = new String[]{sendMan,recevier,dt.getOwner(),operator};
		//根据id获取Person信息
		LOGGER.info("ESB开始获取user信息。。。。。。");
		// Starts as an empty map, so a failed lookup just leaves every person field out of the
		// payload; a null result is also checked before use.
		Map<String,JSONObject> users = new HashMap<>();
		try{
			users = UserCenterUtils.getUserByIds(userIds,basehost);
		}catch(Exception e){
			LOGGER.info("ESB获取参与人信息获取失败",e);
		}
	
		JSONObject data = new JSONObject();
		param.put("par1", esbTarget);
		param.put("par2", esbSource);
		// Selects the ESB service name: for example, state "1" gives "process" and state "2" gives
		// "processStautsUpdate".
		if(state.equals("1")){
			param.put("par3", "process");
		}else{
			param.put("par3", "processStautsUpdate");
		}
		JSONObject par4 = new JSONObject();
		JSONObject bid = new JSONObject();
		bid.put("sys", esbSource);
		// The instance id is read from the task directly rather than from procInstId, so it is
		// filled even when both variable reads failed.
		bid.put("instanceid",dt.getProcessInstanceId() );
		bid.put("instancestate", "1");
		bid.put("taskid", dt.getId());
		bid.put("tasktype", "0");
		bid.put("billid", billId);
		bid.put("billtype", billTypeCode);
		//填充人员信息
		if(users != null){
			// Each participant block runs only if the lookup returned that id, copying the
			// record's id, code and name into the no, code and name fields.
			if(users.containsKey(recevier)){
				JSONObject touser = users.get(recevier);
				bid.put("tono", touser.get("id"));
				bid.put("tocode", touser.get("code"));
				bid.put("toname", touser.get("name"));
			}
			if(users.containsKey(sendMan)){
				JSONObject submituser = users.get(sendMan);
				bid.put("submitno", submituser.get("id"));
				bid.put("submitcode", submituser.get("code"));
				bid.put("submitname", submituser.get("name"));
			}
			if(users.containsKey(operator)){
				JSONObject fromuser = users.get(operator);
				bid.put("fromno", fromuser.get("id"));
				bid.put("fromcode", fromuser.get("code"));
				bid.put("fromname", fromuser.get("name"));
			}
		}
		// When no task info is found, the end, submit, receive and due time fields are all left
		// out.
		TaskInfo taskInfo = MessageUtils.getTaskInfo(dt, dataSource);
		// A new formatter is created on each call, so concurrent runs on different threads never
		// share one.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (taskInfo != null) {
        		 // The three formats share one try, so a failure on endtime also skips submittime
        		 // and rectime.
        		 try{
                     if (taskInfo.getInstEndTime() != null) {
                         bid.put("endtime", sdf.format(taskInfo.getInstEndTime()));
                     }
                     if (taskInfo.getInstStartTime() != null) {
                         bid.put("submittime", sdf.format(taskInfo.getInstStartTime()));
                     }
                     if (taskInfo.getTaskStartTime() != null) {
                         bid.put("rectime", sdf.format(taskInfo.getTaskStartTime()));
                     }
                 }catch(Exception e){
                     LOGGER.error("日期格式化失败",e);
                 }
            //截止日期
            bid.put("duetime","");
        }
        //标题
        bid.put("title", procInstName);
        try {
        	  // formurl is encoded twice: "a b?x=1" becomes "a+b%3Fx%3D1" and then
        	  // "a%2Bb%253Fx%253D1". A null formurl makes encode throw, and send logs the failure
        	  // without posting.
        	  bid.put("pcurl",PCURL_PREFIX+URLEncoder.encode(URLEncoder.encode(formurl, "UTF-8"), "UTF-8"));//PC端moweb地址
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("转换pcurl地址出错", e);
			// Retries with the overload that uses the platform default charset.
			bid.put("pcurl",PCURL_PREFIX+URLEncoder.encode(URLEncoder.encode(formurl)));//PC端moweb地址
		}
        bid.put("maurl", maurl);//移动端地址
        bid.put("state", state);//状态
        // Payload shape: {par1: target, par2: source, par3: service, par4: {target: {task
        // fields}}}.
        par4.put(esbTarget, bid);
        param.put("par4", par4);
	}


	@Override
	public void run() {
		// Does nothing when no task was supplied.
		if(dt != null){
			send();
		}
	} 
}
