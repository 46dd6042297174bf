/*
 * Static helpers that look up users by id from a remote user service over HTTP. Each method joins
 * the ids with commas and sends a GET to basehost plus /user/getUserByIds with a userIds
 * parameter. It then parses the body as a JSON array and keys the result by each element's userId.
 * The methods differ only in the value they keep: the user name, the user code, or a small JSON
 * object holding id, code and name. No state is shared between calls.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserCenterUtils {

    private static final Log LOGGER = LogFactory.getLog(UserCenterUtils.class);

    /**
     * Returns a map from user id to userName; an empty id array gives an empty map without any
     * HTTP call.
     */
    public static Map<String,String> getUserNameByIds(String[] bpmUserIds,String basehost) {
        LOGGER.info("进入UserCenterUtils.getUserNameByIds，参数bpmUserIds："+bpmUserIds.toString()+",basehost:"+basehost);
        Map<String,String> map = new HashMap<>();
        if (bpmUserIds.length > 0) {
            // Joins the ids with no trailing comma: ids u1 and u2 give u1,u2 and the URL
            // basehost/user/getUserByIds?userIds=u1,u2.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bpmUserIds.length; i++) {
                sb.append(bpmUserIds[i]);
                if (i != bpmUserIds.length-1) {
                    sb.append(",");
                }
            }
            StringBuilder url = new StringBuilder(basehost);
            String getUserByIds = "/user/getUserByIds?";
            url.append(getUserByIds).append("userIds="+sb.toString());
            LOGGER.info("调用用户服务：url="+url.toString());
            String userIdsResult = HttpUtil.get(url.toString());
            LOGGER.info("调用用户服务返回结果为：userIdsResult="+userIdsResult.toString());
            // The response body must be a JSON array; any other JSON shape fails this cast.
            JSONArray userIdsArray = (JSONArray) JSONArray.parse(userIdsResult);
            int length = userIdsArray.size();
            for (int i = 0; i < length; i++) {
                // Each element's string form is passed to BPMUtils.transObj2String with a key
                // name; if two elements share a userId, the later one replaces the earlier in the
                // map.
                String userId = BPMUtils.transObj2String(userIdsArray.getString(i),"userId");
                String userName = BPMUtils.transObj2String(userIdsArray.getString(i),"userName");
                map.put(userId,userName);
            }
        }
        return map;
    }

    /**
     * Same request as getUserNameByIds, but maps user id to userCode; the local variable userName
     * holds the code.
     */
    public static Map<String, String> getUserCodeByIds(String[] bpmUserIds,String basehost) {
        Map<String, String> map = new HashMap<>();
        if (bpmUserIds.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bpmUserIds.length; i++) {
                sb.append(bpmUserIds[i]);
                if (i != bpmUserIds.length - 1) {
                    sb.append(",");
                }
            }
            StringBuilder url = new StringBuilder(basehost);
            String getUserByIds = "/user/getUserByIds?";
            url.append(getUserByIds).append("userIds=" + sb.toString());

            String userIdsResult = HttpUtil.get(url.toString());
            JSONArray userIdsArray = (JSONArray) JSONArray.parse(userIdsResult);
            int length = userIdsArray.size();
            for (int i = 0; i < length; i++) {
                String userId = BPMUtils.transObj2String(userIdsArray.getString(i), "userId");
                String userName = BPMUtils.transObj2String(userIdsArray.getString(i), "userCode");
                map.put(userId, userName);
            }
        }
        return map;
    }

    /**
     * Same request again, mapping each user id to a new JSONObject whose id, code and name keys
     * are filled from userId, userCode and userName.
     */
    public static Map<String, JSONObject> getUserByIds(String[] bpmUserIds,String basehost) {
        Map<String, JSONObject> map = new HashMap<>();
        if (bpmUserIds.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bpmUserIds.length; i++) {
                sb.append(bpmUserIds[i]);
                if (i != bpmUserIds.length - 1) {
                    sb.append(",");
                }
            }
            StringBuilder url = new StringBuilder(basehost);
            String getUserByIds = "/user/getUserByIds?";
            url.append(getUserByIds).append("userIds=" + sb.toString());

            String userIdsResult = HttpUtil.get(url.toString());
            JSONArray userIdsArray = (JSONArray) JSONArray.parse(userIdsResult);
            int length = userIdsArray.size();
            for (int i = 0; i < length; i++) {
                String userId = BPMUtils.transObj2String(userIdsArray.getString(i), "userId");
                String userName = BPMUtils.transObj2String(userIdsArray.getString(i), "userName");
                String userCode = BPMUtils.transObj2String(userIdsArray.getString(i), "userCode");
                JSONObject object = new JSONObject();
                object.put("id", userId);
                object.put("code", userCode);
                object.put("name", userName);
                map.put(userId, object);
            }
        }
        return map;
    }
}
