/*
 * Resolves participants from an earlier node of the same process, where the first detail's code is
 * the target task definition key. The special key bpm_submitter returns the process starter taken
 * from the startUserId variable. For other keys, getApproveMode decides from the process
 * definition whether the node is a countersign or a seize node. getTaskInstances then reads that
 * node's latest round of tasks from act_hi_taskinst, and the approval mode picks the assignees to
 * return. Every participant gets the type PROCESSNODE, and without a process instance an empty
 * list is returned.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.alibaba.fastjson.JSONArray;
import com.galnovex.bpm.engine.behavior.BpmParallelMultiInstanceBehavior;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpmcenter.model.BpmTaskInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class yyccBpmProcessNodeAdapter extends AbstractParticipantAdapter {

	private static final Logger logger = LoggerFactory.getLogger(yyccBpmProcessNodeAdapter.class);

	@Override
	public List<Participant> find(ProcessParticipantItem item, ParticipantContext context) {
		// 当前流程实例
		List<Participant> userList = new ArrayList<Participant>();
		// Without a process instance nothing is resolved, and the empty list is returned.
		ProcessInstance processInstance = ParticipantContext.getProcessInstance();
		if (processInstance != null) {
			// Only the first detail is read; its code is the task definition key of the target
			// node.
			String taskDefKey = item.getDetails()[0].getCode();    //目标节点id
			if(taskDefKey.equals("bpm_submitter")){  //提交人
				ExecutionEntity executionEntity = (ExecutionEntity)ParticipantContext.getProcessInstance();
				String startUserId = executionEntity.getVariable("startUserId").toString();
				// 创建返回结果，设置参与人id和类型
				Participant participant = new Participant();
				participant.setId(startUserId);
				participant.setType("PROCESSNODE");
				userList.add(participant);
			}else{
				//按照ID查询出目标节点的审批方式
				String approveMode= getApproveMode(context,taskDefKey);
				//查询流程实例中目标节点最近一轮的任务记录
				String procInstId = ParticipantContext.getProcessInstance().getProcessInstanceId();
				// Only tasks from the node's most recent start time come back, so earlier rounds
				// of the same node are ignored.
				List<BpmTaskInfo> taskInfos = getTaskInstances(procInstId, taskDefKey);
				if(approveMode.equals("Seize")){//抢占审批时，取一个已完成任务的处理人
					// The first completed task in query order supplies the single participant;
					// tasks with any other or empty delete reason are skipped.
					for (BpmTaskInfo bpmTaskInfo : taskInfos) {
						if("completed".equals(bpmTaskInfo.getDeleteReason())){//任务完成
							// 创建返回结果，设置参与人id和类型
							Participant participant = new Participant();
							participant.setId(bpmTaskInfo.getAssignee());
							participant.setType("PROCESSNODE");
							userList.add(participant);
							break;
						}
					}
					//没有已完成的任务时取当前用户
					if (userList.isEmpty()){
						Participant participant = new Participant();
						participant.setId(AuthHeaderUtils.getUserId());
						participant.setType("PROCESSNODE");
						userList.add(participant);
					}
				}else if(approveMode.equals("countersign")){//会签时，取所有会签审批人
					// The set removes repeated assignees; e.g. tasks assigned to u1, u2 and u1
					// give two participants, in HashSet iteration order.
					Set<String> userIds = new HashSet<>();
					for (BpmTaskInfo bpmTaskInfo : taskInfos) {
						userIds.add(bpmTaskInfo.getAssignee());
					}
					for (String bpmTaskInfo : userIds) {
						// 创建返回结果，设置参与人id和类型
						Participant participant = new Participant();
						participant.setId(bpmTaskInfo);
						participant.setType("PROCESSNODE");
						userList.add(participant);
					}
				}
			}
		}
		logger.info("根据流程节点生成的流程参与人："+JSONArray.toJSONString(userList));
		// 返回结果
		return userList;
	}

	/**
	 * Scans the activities of the current execution's process definition. It returns countersign
	 * only when the activity with this id uses BpmParallelMultiInstanceBehavior and its completion
	 * condition text contains nrOfInstances; in every other case, including an id that is not
	 * found, it returns Seize. Example: a condition ${nrOfCompletedInstances == nrOfInstances}
	 * yields countersign.
	 */
	private String getApproveMode(ParticipantContext context, String taskDefKey){
		String result = "Seize";
		ExecutionEntity executionEntity = (ExecutionEntity)ParticipantContext.getExecution();
		List<ActivityImpl> activities = executionEntity.getProcessDefinition().getActivities();
		for (ActivityImpl activityImpl : activities) {
			if(activityImpl.getId().equals(taskDefKey)){
				if(activityImpl.getActivityBehavior() instanceof BpmParallelMultiInstanceBehavior){
					BpmParallelMultiInstanceBehavior behavior = (BpmParallelMultiInstanceBehavior)activityImpl.getActivityBehavior();
					Expression completionExpression = behavior.getCompletionConditionExpression();
					// A missing completion condition gives null text, which isNotEmpty rejects, so
					// the default stays.
					String completionExpressionText = completionExpression == null ? null : completionExpression.getExpressionText();
					if(StringUtils.isNotEmpty(completionExpressionText) && completionExpressionText.contains("nrOfInstances")){
						result = "countersign";
					}
				}
			}
		}
		return result;
	}

	/**
	 * Needs an active servlet request, because the data source is the dataSource bean of the web
	 * application context bound to the current request; a new JdbcTemplate wraps it on each call.
	 */
	public List<BpmTaskInfo> getTaskInstances(final String procInstId ,String taskDefKey){
		HttpServletRequest request =((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
		ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
		DataSource dataSource = (DataSource)context.getBean("dataSource");
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		StringBuffer  sql  = new StringBuffer();
		sql.append(" SELECT ");
		sql.append("   * ");
		sql.append(" FROM ");
		sql.append("   act_hi_taskinst ");
		sql.append(" WHERE PROC_INST_ID_ = ? ");
		sql.append("   AND TASK_DEF_KEY_ = ? ");
		// The subquery finds the latest start time for this instance and node, and the outer query
		// keeps every task started at exactly that time, so parallel tasks created together form
		// one round.
		sql.append("   AND start_time_ = ");
		sql.append("   (SELECT ");
		sql.append("     MAX(start_time_) ");
		sql.append("   FROM ");
		sql.append("     act_hi_taskinst ");
		sql.append("   WHERE PROC_INST_ID_ = ? ");
		sql.append("     AND TASK_DEF_KEY_ = ?) ");

		// Both ids are bound twice, in placeholder order: once for the outer query and once for
		// the subquery.
		List<BpmTaskInfo> tasks = 	jdbcTemplate.query(sql.toString(),new String[]{procInstId,taskDefKey,procInstId,taskDefKey}, new RowMapper<BpmTaskInfo>(){
			@Override
			public BpmTaskInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
				BpmTaskInfo taskInfo = new BpmTaskInfo();
				taskInfo.setAssignee(rs.getString("ASSIGNEE_"));
				// An empty delete reason leaves the field unset, the value ~ becomes an empty
				// string, and any other reason, such as completed, is kept as is.
				if(StringUtils.isNotEmpty(rs.getString("delete_reason_"))){
					taskInfo.setDeleteReason(rs.getString("delete_reason_").equals("~") ? "": rs.getString("delete_reason_"));
				}
				taskInfo.setStartTime(rs.getTimestamp("START_TIME_"));
				taskInfo.setProcDefId(rs.getString("PROC_DEF_ID_"));
				return taskInfo;
			}
		});
		return tasks;
	}

}
