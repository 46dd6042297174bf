/*
 * Provides the shared logic of the process-message services. sendMessage resolves the current user
 * and the process starter to names. It then sends notices to the starter, the receivers or both,
 * depending on whether the delete reason is "jumptostart" and whether the receiver list is empty.
 * The text for receivers comes from the subclass's getMessage. Each notice is posted by
 * sendIMMessageNew to maUrl as a "data" field, and failures there are logged. sendIMMessage posts
 * a different payload under "params" and ignores failures.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.utils.ConfigUtils;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * @discription 流程消息服务
 */

public abstract class SendMessageServiceBase {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Static, so every instance and subclass shares one pool; a cached pool creates threads on
     * demand and reuses idle ones.
     */
    static ExecutorService newCachedThreadPool = Executors.newCachedThreadPool();

    /**
     * Unlike the static settings in the sender classes, basehost and maUrl are loaded again for
     * each instance.
     */
    String basehost = ConfigUtils.load().getProperty("basehost");

    String maUrl = ConfigUtils.load().getProperty("maUrl");
    
 
    @SuppressWarnings("unchecked")
	public void sendMessage(String startUserId, String processInstanceId, String deleteReason, List<String> receiveAssigneeList, String procInstName, String formurl) {
        JSONObject param = new JSONObject();

        logger.info("发消息startuser:" + startUserId + "，deleteReason:" + deleteReason);

        //获取当前用户id
        String assignee = AuthHeaderUtils.getUserId();
        // Each lookup maps an id to a display name; the names feed the message text, and a missing
        // name is concatenated as "null".
        Map<String, String> assigneeMap = UserCenterUtils.getUserNameByIds(new String[]{assignee}, basehost);
        String assigneeName = assigneeMap.get(assignee);

        Map<String, String> startUserMap = UserCenterUtils.getUserNameByIds(new String[]{startUserId}, basehost);
        String startUserName = startUserMap.get(startUserId);
        if (receiveAssigneeList != null && receiveAssigneeList.size() > 0) {
            //判断是否是退回到发起者
            if ("jumptostart".equals(deleteReason)) {
                JSONObject param1 = new JSONObject();
                String toStartMsg = "你提交的[" + procInstName + "]已被[" + assigneeName + "]退回，流程终止，请知悉！";
                param1.put("msg", toStartMsg);
                param1.put("assignee", assignee);
                //给提交者发消息
                sendIMMessageNew(param1, new String[]{startUserId}, formurl);

                // The list is copied into an array because sendIMMessageNew takes String[].
                String[] receiveAssignee = new String[receiveAssigneeList.size()];
                receiveAssigneeList.toArray(receiveAssignee);
                String msg = getMessage(startUserName, procInstName, assigneeName, deleteReason,formurl);
                param.put("msg", msg);
                param.put("assignee", assignee);
                //给其他人发消息

                sendIMMessageNew(param, receiveAssignee, formurl);


            } else {
                String[] receiveAssignee = new String[receiveAssigneeList.size()];
                receiveAssigneeList.toArray(receiveAssignee);

                String msg = getMessage(startUserName, procInstName, assigneeName, deleteReason,formurl);
                param.put("msg", msg);
                param.put("assignee", assignee);
                //发消息
                sendIMMessageNew(param, receiveAssignee, formurl);
            }
        } else {
            //判断是否是退回到发起者
            if ("jumptostart".equals(deleteReason)) {
                JSONObject param1 = new JSONObject();
                String toStartMsg = "你提交的[" + procInstName + "]已被[" + assigneeName + "]退回，流程终止，请知悉！";
                param1.put("msg", toStartMsg);
                param1.put("assignee", assignee);
                sendIMMessageNew(param1, new String[]{startUserId}, formurl);
            }
        }
    }

    /**
     * param must hold "assignee" and "msg"; a missing value makes toString throw, and the catch
     * logs it without sending.
     */
    protected void sendIMMessageNew(JSONObject param, String[] receiveAssigneeList, String formurl) {
        try {
            Map<String, Object> map = new HashMap<>();
            JSONObject msgJson = new JSONObject();
            String[] type = new String[]{"sys"};
            msgJson.put("sendman", param.get("assignee").toString());
            msgJson.put("channel", type);
            msgJson.put("recevier", receiveAssigneeList);
            msgJson.put("msgtype", "notice");
            msgJson.put("subject", param.get("msg").toString());
            // Both the message and the URL are escaped before they are placed in HTML, so "a<b"
            // becomes "a&lt;b"; a null formurl becomes the literal text "null" in the link.
            String htmlMsg = HtmlUtils.htmlEscape(param.get("msg").toString());
            String htmlFormurl = formurl == null ? "null" : HtmlUtils.htmlEscape(formurl);
            msgJson.put("content", "<span title=\""+htmlMsg+"\">"+htmlMsg+"</span><br/><a target=\"_blank\"  href=\""+htmlFormurl+"\">点击查看单据详情</a>");
            msgJson.put("tenantid",AuthHeaderUtils.getTenantId());
            // The message JSON is sent as a string value in the "data" field, not as a nested
            // object.
            map.put("data", msgJson.toString());
            String result = HttpUtil.newPost(maUrl, map);
            logger.info("发消息的返回值：" + result);
        } catch (Exception e) {
            logger.error("消息发送失败", e);
        }
    }

    /**
     * Subclasses build the text sent to the receivers; deleteReason is passed through so the
     * wording can depend on it.
     */
    public abstract String getMessage(String startUserName, String procInstName, String assigneeName, String deleteReason, String formurl);

    /**
     * Posts a notice to the listed users under the "params" field; the response is discarded, and
     * any exception is silently ignored.
     */
    protected void sendIMMessage(JSONArray target, String msg) {
        JSONObject msgJson = new JSONObject();
        msgJson.put("msgtype", "0");
        msgJson.put("target", target);
        msgJson.put("from", "审批");
        msgJson.put("target_type", "users");
        msgJson.put("msg", msg);
        msgJson.put("appid", "");
        msgJson.put("redirect", "1");
        msgJson.put("url", "");
        msgJson.put("ext", new JSONObject());
        Map<String, Object> map = new HashMap<>();
        map.put("params", msgJson.toString());
        try {
            HttpUtil.newPost(maUrl, map);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true in this base class; because it is protected and not final, subclasses can
     * override it.
     */
    protected boolean unCommitFlag() {
        return true;
    }
}
