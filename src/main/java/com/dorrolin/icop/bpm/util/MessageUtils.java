/*
 * Static helpers that gather data for task notifications: a user's openid from a remote HTTP
 * endpoint, a pending task count, process instance names, variables and start time, and a historic
 * task summary. Most methods wrap their work in a try that logs the error and returns a fallback,
 * such as an empty string, zero, a default name, the current time or a task-built object. Database
 * reads use a JdbcTemplate built per call on the supplied DataSource, querying Activiti's runtime
 * and history tables.
 */
package com.dorrolin.icop.bpm.util;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.utils.ConfigUtils;
import com.dorrolin.icop.bpmcenter.sendmessage.service.HttpUtil;
import com.dorrolin.icop.bpmcenter.sendmessage.service.TaskInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class MessageUtils {
    private static Log logger = LogFactory.getLog(MessageUtils.class);


    /**
     * Returns "" when userCode is empty, when the response flag is not "0", or on any error.
     * Otherwise it returns the openid of the first element of "data". Only userCode goes through
     * String.format; tenantId and orgId are concatenated into the format string.
     */
    public static String getOpenId(String userCode, String tenantId,String orgId, String serverUrl) {
        String openId = "";
        try {
            logger.info("开始获取openid");
            if (StringUtils.isNotEmpty(userCode)) {
                String format = serverUrl + "/icop-ma-web/wechatConfig/wechatAccount?tenantId="+tenantId+"&usercode=%s&companyId="+orgId;
                String url = String.format(format, userCode);
                logger.info("获取openid的地址："+url);
                String result = HttpUtil.get(url);
                JSONObject object = JSONObject.parseObject(result);
                if (object != null && "0".equals(object.getString("flag"))) {
                    // The first array element is read unchecked, so an empty "data" array throws
                    // into the catch and yields "".
                    openId = ((JSONObject) object.getJSONArray("data").get(0)).getString("openid");
                    logger.info("openId："+openId +"，Wechat_type"+((JSONObject) object.getJSONArray("data").get(0)).getString("Wechat_type"));

                }
            }

        } catch (Exception e) {
            logger.error("获取openid异常",e);
        }

        return openId;
    }

    /**
     * Counts runtime tasks whose assignee or owner equals this task's assignee. A null assignee
     * matches no row under SQL equality and gives 0, and any error also gives 0.
     */
    public static Integer getToTaskCount(DelegateTask task, DataSource dataSource) {
        Integer todoTaskCount = 0;
        try {
            logger.info("开始获取待办数量");
            String assignee = task.getAssignee();
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            todoTaskCount = jdbcTemplate.queryForObject("SELECT count(1) FROM act_ru_task WHERE assignee_ = ? OR owner_= ?", new String[]{assignee, assignee}, Integer.class);

            logger.info("待办数量:" + todoTaskCount);
        } catch (Exception e) {
            logger.error("获取待审批异常",e);
        }

        return todoTaskCount;
    }

    /**
     * For an execution, reads the name from the historic process instance. For a task, reads it
     * from the task's process instance, so the task must be a TaskEntity. Any other scope type, a
     * missing instance or a failed cast gives "".
     */
    public static String getProcInstanceName(VariableScope task) {
        String name = "";
        try {
            if (task instanceof DelegateExecution) {
                DelegateExecution de = (DelegateExecution)task;
                name = de.getEngineServices().getHistoryService().createHistoricProcessInstanceQuery().processInstanceId(de.getProcessInstanceId()).singleResult().getName();

            } else if (task instanceof DelegateTask) {
                TaskEntity te = (TaskEntity) task;
                name = te.getProcessInstance().getName();
            }

        } catch (Exception e) {
            logger.error("查询流程实例名称异常", e);
        }
        return name;
    }

    /**
     * Reads a String variable from the execution or from the task's process instance, giving ""
     * for other scope types or on error.
     */
    public static String getProcInstanceVar(VariableScope task, String varName ) {
        String formurl = "";
        try {
            if (task instanceof DelegateExecution) {
                DelegateExecution de = (DelegateExecution)task;
                formurl = de.getVariable(varName,String.class);

            } else if (task instanceof DelegateTask) {
                TaskEntity te = (TaskEntity) task;
                formurl = te.getProcessInstance().getVariable(varName,String.class);
            }

        } catch (Exception e) {
            logger.error("查询流程实例名称异常", e);
        }
        // Only for varName "formurl" the value becomes a workbench link; for example, "/form?id=1"
        // turns into serverUrl + "/icop-workbench/#/ifr/%2Fform%3Fid%3D1".
        if(StringUtils.isNotEmpty(formurl) && "formurl".equals(varName)) {
			try {
				formurl = ConfigUtils.load().getProperty("serverUrl") + "/icop-workbench/#/ifr/" + URLEncoder.encode(formurl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("单据详情地址格式化异常");
			}
        }
        return formurl;
    }


    /**
     * The name changes only when the task is a TaskEntity whose definition resolves. Otherwise
     * defaultName is returned, even if it is null.
     */
    public static String getProcName(DelegateTask task, String defaultName) {
        String name = defaultName;
        try {
            if (task instanceof TaskEntity) {
                TaskEntity te = (TaskEntity) task;
                name = te.getProcessInstance().getProcessDefinition().getName();
            }
        } catch (Exception e) {
            logger.error("查询流程名称异常", e);
        }
        return name;
    }

    /**
     * Prefers the process instance start time from history, then the task's create time, formatted
     * as yyyy-MM-dd HH:mm:ss. If both are null it returns "".
     */
    public static String getProcCreateTime(DelegateTask task, DataSource dataSource) {
        String result = "";
        Date startTime = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            // Spring's queryForObject throws when no row matches, so a missing history row falls
            // into the catch, which returns the current time.
            Timestamp timestamp = jdbcTemplate.queryForObject("SELECT start_time_ FROM act_hi_procinst WHERE PROC_INST_ID_ =?", new String[]{task.getProcessInstanceId()}, Timestamp.class);
            if (timestamp != null) {
                startTime = timestamp;
            } else {
                startTime = task.getCreateTime();
            }

            if (startTime != null) {
                result = sdf.format(startTime);
            }
        } catch (Exception e) {
            logger.error("查询发起时间", e);
            result = sdf.format(new Date());
        }


        return result;
    }

    /**
     * Joins the historic task to its historic process instance by task id. The sentinel END_TIME_
     * '1970-01-02 00:00:00' is returned as NULL for both task and instance. Backtick quoting ties
     * the SQL to MySQL.
     */
    public static TaskInfo getTaskInfo(DelegateTask task, DataSource dataSource) {
        TaskInfo taskInfos = null;
        try {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            StringBuilder sql = new StringBuilder();

            sql.append(" SELECT ");
            sql.append("   task.`ID_` AS id, ");
            sql.append("   task.`PROC_INST_ID_` AS bpmId, ");
            sql.append("   task.`ASSIGNEE_` AS assignee, ");
            sql.append("   task.`START_TIME_` AS taskStartTime, ");
            sql.append("   CASE ");
            sql.append("     WHEN task.`END_TIME_` = '1970-01-02 00:00:00' ");
            sql.append("     THEN NULL ");
            sql.append("     WHEN task.`END_TIME_` ");
            sql.append("     THEN task.`END_TIME_` ");
            sql.append("   END AS taskEndTime, ");
            sql.append("   inst.`START_TIME_` AS instStartTime, ");
            sql.append("   CASE ");
            sql.append("     WHEN inst.`END_TIME_` = '1970-01-02 00:00:00' ");
            sql.append("     THEN NULL ");
            sql.append("     WHEN inst.`END_TIME_` != '1970-01-02 00:00:00' ");
            sql.append("     THEN inst.`END_TIME_` ");
            sql.append("   END AS instEndTime, ");
            sql.append("   inst.`DURATION_` AS instDue, ");
            sql.append("   task.`DURATION_` AS taskDue ");
            sql.append(" FROM ");
            sql.append("   act_hi_taskinst task ");
            sql.append("   LEFT JOIN act_hi_procinst inst ");
            sql.append("     ON task.`PROC_INST_ID_` = inst.proc_inst_id_ ");
            sql.append(" WHERE task.id_ = ?");
            logger.info("getTaskInfo sql:" + sql.toString());
            taskInfos = jdbcTemplate.queryForObject(sql.toString(), new Object[]{task.getId()}, new RowMapper<TaskInfo>() {
                @Override
                public TaskInfo mapRow(ResultSet resultSet, int i) throws SQLException {
                    TaskInfo task = new TaskInfo();
                    task.setAssignee(resultSet.getString("assignee"));
                    task.setBpmId(resultSet.getString("bpmId"));
                    task.setId(resultSet.getString("id"));
                    // JDBC getLong gives 0 for a NULL duration, so an unfinished task or instance
                    // reports 0 here.
                    task.setInstDue(resultSet.getLong("instDue"));
                    task.setInstEndTime(resultSet.getTimestamp("instEndTime"));
                    task.setInstStartTime(resultSet.getTimestamp("instStartTime"));
                    task.setTaskDue(resultSet.getLong("taskDue"));
                    task.setTaskEndTime(resultSet.getTimestamp("taskEndTime"));
                    task.setTaskStartTime(resultSet.getTimestamp("taskStartTime"));
                    return task;
                }
            });

        } catch (Exception e) {
            logger.error("查询任务失败", e);
        }

        // When the query failed or returned nothing, builds a minimal TaskInfo from the task
        // itself, with both start times set to the task's create time and end times and durations
        // left unset. This runs outside the try, so an exception here reaches the caller.
        if (taskInfos == null) {
            taskInfos = new TaskInfo();
            taskInfos.setAssignee(task.getAssignee());
            taskInfos.setBpmId(task.getProcessInstanceId());
            taskInfos.setId(task.getId());
            taskInfos.setTaskStartTime(java.sql.Timestamp.from(task.getCreateTime().toInstant()));
            taskInfos.setInstStartTime(java.sql.Timestamp.from(task.getCreateTime().toInstant()));
        }

        return taskInfos;
    }
}
