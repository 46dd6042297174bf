/*
 * Builds and sends WeChat notices about an approval task through the message center at maUrl. run
 * passes the stored task and type to the two-argument sendWeChatMessage, which branches on the
 * type field. When that field is empty or REASSIGNMENT, the one-argument overload looks up the
 * starter, assignee and owner, gets an openId and posts the payload from the three-argument
 * getWeChatParams, which carries a template for the official account and an OAuth-wrapped link for
 * the work variant. Any other field value takes the rejection path, where the four-argument
 * getWeChatParams hands REJECT and REJECT_TO_FREE to getRejectParam. Every path catches and logs
 * its exceptions.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.engine.impl.persistence.entity.TaskEntityExtend;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.utils.ConfigUtils;
import com.dorrolin.icop.bpm.util.MessageUtils;
import com.dorrolin.icop.bpmcenter.constants.OperationType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendWeChatMessage implements Runnable
{
    private static Log logger = LogFactory.getLog(SendWeChatMessage.class);
    /**
     * Like the other settings, these are read once at class initialisation; templateId is used for
     * new and reassigned tasks, rejecttmpltId for rejections.
     */
    private static final String serverUrl = ConfigUtils.load().getProperty("serverUrl");
    private static final String basehost = ConfigUtils.load().getProperty("basehost");
    private static final String maUrl = ConfigUtils.load().getProperty("maUrl");
    private static final String templateId = ConfigUtils.load().getProperty("templateId");
    private static final String rejecttmpltId = ConfigUtils.load().getProperty("rejecttmpltId");
    /**
     * The task both send paths read from; the two-argument sendWeChatMessage uses this field for
     * its user and openId lookups.
     */
    private DelegateTask vs;
    /**
     * This field decides the branch in the two-argument sendWeChatMessage; it is the same value
     * run passes as the argument.
     */
    private String type;
    private DataSource dataSource;

    private SendWeChatMessage()
    {
    }

    public SendWeChatMessage(DelegateTask vs, String type, DataSource dataSource)
    {
        this.vs = vs;
        this.type = type;
        this.dataSource = dataSource;
    }

    @Override
    public void run()
    {
        sendWeChatMessage(vs, type);
    }

    public void sendWeChatMessage(DelegateTask dt){
        try {
            String recevier = dt.getAssignee();
            String billId = "";
            String sendMan = "";
            // A TaskEntity is read through its process instance, while other DelegateTask
            // implementations go through the execution and the task's own variables.
            if(dt instanceof  TaskEntity){
                billId=((TaskEntity) dt).getProcessInstance().getBusinessKey();
                sendMan = ((TaskEntity)dt).getProcessInstance().getVariable("startUserId", String.class);
            }
            else{
                billId=dt.getExecution().getProcessBusinessKey();
                sendMan =dt.getVariable("startUserId", String.class);
            }

            // The owner is looked up as well so that a REASSIGNMENT message can show the owner's
            // name in keyword2.
            String[] userIds = new String[] {sendMan,recevier,dt.getOwner()};
            logger.info("开始获取user信息"+type);
            Map<String,JSONObject> users = UserCenterUtils.getUserByIds(userIds,basehost);
            // An empty user map ends the call without sending and without logging an error.
            if (users.size()>0)
            {
                logger.info("开始获取openid");
                // The openId is keyed by the assignee's code, with the starter id as the third
                // argument. If the assignee has no entry in the map, getString is called on null
                // and the catch below logs the exception.
                String openId = MessageUtils.getOpenId(users.get(recevier).getString("code"), dt.getTenantId(), sendMan, serverUrl);
                logger.info("openid:" + openId);

                Map<String, Object> params= getWeChatParams(dt,openId,users);
                logger.info("微信消息参数："+params);
                // The post happens only after the whole payload is built, so an exception in
                // getWeChatParams means nothing is sent.
                String result = HttpUtil.newPost(maUrl,params);

                logger.info("消息中心返回值：" + result);
            }
        }catch (Exception e){
            logger.error("发送微信消息异常",e);
        }
    }

    /**
     * The task argument goes only to the rejection builder; the receiver, starter and openId are
     * read from the field vs.
     */
    public void sendWeChatMessage(DelegateTask task,String type){
        // This test uses the field type, while the switch below uses the type argument. A
        // rejection message is built only when the field is neither empty nor REASSIGNMENT and the
        // argument is REJECT or REJECT_TO_FREE.
        if(StringUtils.isEmpty(this.type)||OperationType.REASSIGNMENT.equals(this.type)){
            sendWeChatMessage(vs);
        }else {
            try
            {
                String recevier = vs.getAssignee();
                // The starter id comes from a task variable here, not from the process instance as
                // in the other path.
                String sendMan = vs.getVariable("startUserId", String.class);
                String[] userIds = new String[] {sendMan,recevier};
                logger.info("开始获取user信息");
                Map<String,JSONObject> users = UserCenterUtils.getUserByIds(userIds,basehost);
                if (users.size()>0)
                {
                    Map<String, Object> params=null;

                    logger.info("开始获取openid");
                    // On this path the openId is keyed by the starter's code, and the starter's
                    // org id is passed as the third argument.
                    String openId = MessageUtils.getOpenId(users.get(sendMan).getString("code"), vs.getTenantId(), vs.getVariable("startUserOrgId", String.class), serverUrl);
                    logger.info("openid:" + openId);
                    // A switch on a null String throws. Through run, the argument equals the
                    // field, and the field cannot be empty in this branch, so the switch gets a
                    // non-null type.
                    switch (type) {
                        case OperationType.REJECT:
                            params= getWeChatParams(task,openId,users,type);
                            break;
                        case OperationType.REJECT_TO_FREE:
                            params= getWeChatParams(task,openId,users,type);
                            break;
                        default:
                            break;
                    }
                    // The four-argument getWeChatParams returns an empty map for types other than
                    // REJECT and REJECT_TO_FREE, so nothing is posted for them.
                    if(params!=null&&params.size()>0){
                        String result = HttpUtil.newPost(maUrl,params);
                        logger.info("消息中心返回值：" + result);
                    }
                }

            }
            catch (Exception e)
            {
                logger.error("发送微信消息异常",e);
            }
        }
    }

    /**
     *消息中心
     * */
    private Map<String, Object> getWeChatParams(DelegateTask dt,String openId,Map<String,JSONObject> users){
        Map<String, Object> param = new HashMap<String, Object>();
        JSONObject result = new JSONObject();
        String recevier = dt.getAssignee();
        // The business key always comes from the execution here, while the starter and org id are
        // read in the TaskEntity-aware way.
        String billId = dt.getExecution().getProcessBusinessKey();
        logger.info("recevier-----" + recevier);
        String sendMan ="";
        String startUserOrgId = "";
        if(dt instanceof  TaskEntity){
            sendMan = ((TaskEntity)dt).getProcessInstance().getVariable("startUserId", String.class);
            startUserOrgId = ((TaskEntity)dt).getProcessInstance().getVariable("startUserOrgId", String.class);
        }
        else{
            sendMan =dt.getVariable("startUserId", String.class);
            startUserOrgId = dt.getVariable("startUserOrgId", String.class);
        }

        String procInstanceName = MessageUtils.getProcInstanceName(dt);
        String[] channel = new String[] {"wechat"};
        String[] receviers = new String[] {recevier};

        // The same count appears in the remark and the content, shown plus one; for example, 2
        // pending tasks show as 3.
        Integer todoCount=MessageUtils.getToTaskCount(dt,dataSource);

        JSONObject wxParams = new JSONObject();
        // The heading text is the same for reassignment; only keyword2 and the content differ by
        // type.
        wxParams.put("first", "您有新的待审批单据" );
        wxParams.put("keyword1", MessageUtils.getProcName(dt, procInstanceName));

        // Type REASSIGNMENT shows the owner's name, and any other type shows the starter's name.
        // An empty string stands in when either is missing, and the reassignment wording below
        // depends on that.
        if(OperationType.REASSIGNMENT.equals(type)){
            if(users.get(dt.getOwner())!=null&&users.get(dt.getOwner()).getString("name")!=null){
                wxParams.put("keyword2", users.get(dt.getOwner()).getString("name"));
            }else {
                wxParams.put("keyword2", "");
            }
        }else {
            if(users.get(sendMan)!=null&&users.get(sendMan).getString("name")!=null){
                wxParams.put("keyword2", users.get(sendMan).getString("name"));
            }else {
                wxParams.put("keyword2", "");
            }
        }


        // keyword3 carries the process creation time, looked up through the data source.
        wxParams.put("keyword3", MessageUtils.getProcCreateTime(dt,dataSource));
        wxParams.put("keyword4", procInstanceName);
        wxParams.put("remark", String.format("截止目前，您累计有%d个单据需要审批", (todoCount+1)));
        result.put("sendman", sendMan);
        result.put("channel", channel);
        result.put("recevier", receviers);
        result.put("msgtype", "notice");
        result.put("tenantid", dt.getTenantId());
        logger.info("移动微信公共号模板：templateId="+ templateId);
        result.put("templateId", templateId);
        result.put("wxparams", wxParams);
        // The link is added only when an openId was found. {appid} is joined as literal text and
        // is not filled in here.
        if(StringUtils.isNotEmpty(openId)){
            result.put("wxurl", serverUrl
                    + "/icop-ydyy-mobile/?noneedtitle=true&billid="+billId+"&billtype="+MessageUtils.getProcInstanceVar(dt,"billTypeCode")+"&billtypecode="+MessageUtils.getProcInstanceVar(dt,"billTypeCode")+"&appid={appid}&approveType=submit&openid="
                    + openId+"#/approve/approveDetail");

        }


        // 微信企业号参数
        String wexxUrlParam = serverUrl + "/icop-ydyy-mobile/?noneedtitle=true&billid="+billId+"&billtype="+MessageUtils.getProcInstanceVar(dt,"billTypeCode")+"&billtypecode="+MessageUtils.getProcInstanceVar(dt,"billTypeCode")+"&approveType=submit&from=wechatwork&corpid={appid}&agentid={agentid}#/approve/approveDetail";
        String wxeeUrl = "";

        // The work-variant link is URL-encoded and placed in redirect_uri. The braces in the
        // format string are not format specifiers, so {appid} and {agentid} pass through
        // String.format unchanged. UTF-8 is a charset every JVM must support, so the catch should
        // not run; if it did, wxee_url would be an empty string.
        try
        {
            wxeeUrl = String.format("https://open.weixin.qq.com/connect/oauth2/authorize?appid={appid}&redirect_uri=%s&response_type=code&scope=snsapi_base&agentid={agentid}#wechat_redirect",
                    URLEncoder.encode(wexxUrlParam, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error("wxeeUrl获取失败",e);
        }
        result.put("wxee_url", wxeeUrl);

        result.put("subject", "您有新待审批单据！");

        //改派
        if(OperationType.REASSIGNMENT.equals(type)){
            if(StringUtils.isEmpty(wxParams.getString("keyword2"))){
                result.put("content", String.format("您有改派的待审批单据：%s。截止目前，您累计有%d个单据需要审批。", MessageUtils.getProcInstanceName(dt),(todoCount+1)));
            }else {
                // This branch runs only when keyword2 is non-empty, which for REASSIGNMENT means
                // the owner had a name, so users.get(owner) is not null here.
                result.put("content", String.format("您有[%s]改派的待审批单据：%s。截止目前，您累计有%d个单据需要审批。", users.get(dt.getOwner()).get("name"),MessageUtils.getProcInstanceName(dt),(todoCount+1)));
            }

        }else {
            result.put("content", String.format("您有新的待审批单据：%s。截止目前，您累计有%d个单据需要审批。", MessageUtils.getProcInstanceName(dt),(todoCount+1)));
        }

        // icopCompanyId is the starter's org id, read in the same way as sendMan above.
        result.put("icopCompanyId", startUserOrgId);
        result.put("appcode", "icopapprove");
        param.put("data", result);

        return param;
    }
    /**
     *移动公众号
     * */
    private Map<String, Object> getWeChatParams(DelegateTask dt,String openId,Map<String,JSONObject> users,String type){
        // Gives back an empty map for any type other than REJECT and REJECT_TO_FREE, including
        // null or empty, and the caller then skips the post.
        Map<String, Object> param = new HashMap<String, Object>();
        // The cast runs before the type check, so a task that is not a TaskEntityExtend throws
        // ClassCastException for any type, which the caller's catch logs.
        TaskEntityExtend taskEntityExtend = (TaskEntityExtend)dt;
        if (StringUtils.isNotEmpty(type)) {
            switch (type) {
                case OperationType.REJECT:
                    param= getRejectParam(taskEntityExtend,openId,users,type);
                    break;
                case OperationType.REJECT_TO_FREE:
                    param= getRejectParam(taskEntityExtend,openId,users,type);
                    break;
                default:
                    break;
            }
        }

        return param;
    }
    /**
     * 驳回发微信公众号
     * */
    private Map<String, Object> getRejectParam(TaskEntityExtend task,String openId,Map<String,JSONObject> users,String type){
        // Task data is read from the wrapped entity, while the participant list comes from the
        // wrapper.
        DelegateTask dt = task.getTaskEntity();
        Map<String, Object> param = new HashMap<String, Object>();
        JSONObject result = new JSONObject();
        // The roles are the reverse of the new-approval notice: the assignee who rejected is the
        // sender, and the starter is the default receiver.
        String sendMan  = dt.getAssignee();
        String recevier = dt.getVariable("startUserId", String.class);
        MessageUtils.getProcInstanceName(dt);
        String[] channel = new String[] {"wechat"};

        String[] receviers =null;
        // Each participant id becomes a receiver; for example, two participants give a two-element
        // array, and the starter is not added. The starter receives the notice only when the list
        // is null or empty.
        if(task.getParticipants()!=null&&task.getParticipants().size()>0){
            List<Participant> participants = task.getParticipants();
            receviers =new String[task.getParticipants().size()];
            for(int i=0;i<participants.size();i++){
                receviers[i]=participants.get(i).getId();
            }
        }else {
            receviers = new String[] {recevier};
        }

        Integer todoCount=MessageUtils.getToTaskCount(dt,dataSource);

        JSONObject wxParams = new JSONObject();
        wxParams.put("first", "您有一个单据已被驳回！" );
        wxParams.put("keyword1", dt.getVariable("billTypeName", String.class));
        wxParams.put("keyword2", dt.getVariable("billCode", String.class));
        // The caller looked up the stored task's assignee, so this entry exists when the user
        // center returned that user. If it is missing, the call throws and the caller's catch logs
        // it.
        wxParams.put("keyword3", users.get(sendMan).getString("name"));
        // A new formatter is made on each call, and keyword5 holds the send time in the JVM's
        // default time zone.
        SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        wxParams.put("keyword4", dt.getDescription());
        wxParams.put("keyword5", sdf.format(new Date()));
        wxParams.put("remark", String.format("您可以登录电脑端查看驳回单据的详细信息。"));

        result.put("sendman", sendMan);
        result.put("channel", channel);
        result.put("recevier", receviers);
        result.put("msgtype", "notice");
        result.put("tenantid", dt.getTenantId());
        logger.info("移动微信公共号模板：templateId="+ rejecttmpltId);
        result.put("templateId", rejecttmpltId);
        result.put("wxparams", wxParams);

        result.put("subject", "您有一个单据已被驳回！");
        // The content counts pending tasks plus one, the same as the new-approval wording.
        result.put("content", String.format("您有一个单据已被驳回：%s。截止目前，您累计有%d个单据需要审批。", MessageUtils.getProcInstanceName(dt),(todoCount+1)));


        result.put("icopCompanyId", dt.getVariable("startUserOrgId", String.class));
        result.put("appcode", "icopapprove");
        param.put("data", result);

        return param;
    }

}
