/*
 * Sends an SMS notice about a workflow task to the message center at maUrl, as a Runnable meant to
 * run off the caller's thread. run first checks the shortMessage setting, then getParams builds a
 * JSON payload: tenant, the "note" channel, the task assignee as the single receiver, and a
 * subject and content chosen by the operation type. The payload goes out through HttpUtil.newPost,
 * and any failure is logged rather than thrown.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.utils.ConfigUtils;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpm.util.MessageUtils;
import com.dorrolin.icop.bpmcenter.constants.NeedSendSMS;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import java.util.Map;

import javax.sql.DataSource;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendShortMessage implements Runnable
{
    private static Log logger = LogFactory.getLog(SendShortMessage.class);
    /**
     * These settings are static finals, so each is read once when the class is initialised and
     * stays fixed for the life of the class.
     */
    private static final String maUrl = ConfigUtils.load().getProperty("maUrl");
    private static final String NEED_SHORT_MESSAGE = ConfigUtils.load().getProperty("shortMessage");
    private static final String basehost = ConfigUtils.load().getProperty("basehost");
    /**
     * The task the notice is about; its tenant id, its assignee (the receiver) and the process
     * instance name all come from it.
     */
    private DelegateTask dt;
    /**
     * The operation type that selects the wording in getParams; it may be null, which gives the
     * new-approval text.
     */
    private String type;
    private DataSource dataSource;

    /**
     * Being private, this constructor stops outside callers from creating an instance without a
     * task, type and data source.
     */
    private SendShortMessage()
    {
    }

    public SendShortMessage(DelegateTask dt, String type, DataSource dataSource)
    {
        this.dt = dt;
        this.type = type;
        this.dataSource = dataSource;
    }

    @Override
    public void run()
    {

        logger.info("是否需要发短信消息："+NEED_SHORT_MESSAGE);
        // The constant is the receiver of equals, so a missing shortMessage property (null) simply
        // skips the send instead of throwing.
        if (NeedSendSMS.YES.equals(NEED_SHORT_MESSAGE))
        {
            try
            {
                // getParams is called inside the try, so a failure while building the payload is
                // logged the same way as a failed post.
                String result = HttpUtil.newPost(maUrl, getParams());
                logger.info("短信消息中心返回值：" + result);
            }
            catch (Exception e)
            {
                logger.error("发送短信消息异常", e);
            }
        }
    }

    /**
     *消息中心
     * */
    private Map<String, Object> getParams()
    {
        JSONObject param = new JSONObject();
        JSONObject result = new JSONObject();
        String content = "";
        String subject = "";

        // The count is shown plus one in every wording; for example, 4 pending tasks give "5". A
        // null count would fail on unboxing, and run would catch and log that.
        Integer todoCount=MessageUtils.getToTaskCount(dt,dataSource);

        // The looked-up user is the caller taken from the auth header, not the task owner, and its
        // code is used only in the reassignment text.
        String sendMan = AuthHeaderUtils.getUserId();
        String[] userIds = new String[] {sendMan};
        Map<String,String> users = UserCenterUtils.getUserCodeByIds(userIds,basehost);

        result.put("tenantid", dt.getTenantId());
        result.put("channel", new String[] {"note"});
        result.put("recevier", new String[]{dt.getAssignee()});
        // Types REJECT and REJECT_TO_FREE share the rejection wording and REASSIGNMENT gets the
        // reassignment wording. Any other type, including null, falls through to the new-approval
        // text.
        if(OperationType.REJECT.equals(type)||OperationType.REJECT_TO_FREE.equals(type)){
            subject = "您有一个单据已被驳回！";
            content = String.format("您有一个单据已被驳回：%s。截止目前，您累计有%d个单据需要审批。", MessageUtils.getProcInstanceName(dt),(todoCount+1));
        }else if(OperationType.REASSIGNMENT.equals(type)){
            subject = "您有一个改派单据！";
            // This falls back to the plain reassignment text when the user center returns no map
            // or no entry for the caller.
            if(users!=null&&users.get(AuthHeaderUtils.getUserId())!=null){
                content = String.format("您有一个[%s]改派单据：%s。截止目前，您累计有%d个单据需要审批。", users.get(AuthHeaderUtils.getUserId()),MessageUtils.getProcInstanceName(dt),(todoCount+1));
            }else {
                content = String.format("您有一个改派单据：%s。截止目前，您累计有%d个单据需要审批。", MessageUtils.getProcInstanceName(dt),(todoCount+1));
            }
        }else {
            subject = "您有新的待审批单据！";
            content = String.format("您有新的待审批单据：%s。截止目前，您累计有%d个单据需要审批。", MessageUtils.getProcInstanceName(dt),(todoCount+1));
        }
        result.put("subject", subject);
        result.put("content", content);
        // The fastjson JSONObject is itself a Map<String, Object>, so the nested payload can be
        // returned directly.
        param.put("data", result);
        logger.info("发送短信消息" + param);
        return param;
    }

}
