/*
 * Static helpers for a BPM web app: one looks up the "dataSource" bean in the Spring web context
 * bound to the current servlet context, and the others send authorised JSON POST requests.
 * setRegisterParam resolves a relative url against the configured serverUrl, puts the parameters
 * into the URL through formatUrl, and then calls post. Lookup and request failures are raised as
 * BpmException.
 */
package com.dorrolin.icop.bpmcenter.utils;

import com.galnovex.bpm.BpmException;
import com.galnovex.bpm.utils.ConfigUtils;
import com.galnovex.bpm.utils.user.authority.LoginUtils;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import net.sf.json.JSONObject;

import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class BPMUtils {

    /**
     * 获取数据源

     * @return
     */
    public static DataSource getDataSource() {
        DataSource dataSource = null;
        ServletContext servletContext = AuthHeaderUtils.getServletContext();
        // getRequiredWebApplicationContext throws IllegalStateException when no root web context
        // is registered, before the bean check runs.
        ApplicationContext   appContext  =  WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        // Checking containsBean first turns a missing bean into a BpmException rather than the
        // exception getBean would throw.
        boolean hasDataSource=appContext.containsBean("dataSource");
        if(hasDataSource){
            dataSource = (DataSource) appContext.getBean("dataSource");
            return dataSource;
        }else{
            throw new BpmException("获取上下文失败，请稍后重试！");
        }
    }

    /**
     * 设置注册参数
     *
     * @param url
     * @param param
     */
    public static String setRegisterParam(String url, Map<String, String> param) {

        // Any url containing "http" anywhere is used as-is; otherwise "api/register" becomes
        // serverUrl + "/api/register".
        if (!url.contains("http")) {
            Properties properties = ConfigUtils.load();
            String servHost = properties.getProperty("serverUrl");
            url = servHost + "/" + url;
        }
        // The parameters travel in the URL built by formatUrl, so the posted body is built from
        // null.
        String retval = post(LoginUtils.formatUrl(param, url), null);
        return retval;
    }

    /**
     * 通过post 方式，更新服务信息
     * @param url
     * @param params
     * @return
     */
    public static String post(String url, Map<String, ?> params) {

        // 请求头
        HttpHeaders requestHeaders = new HttpHeaders();
        // 请求体Json
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // 授权信息
        requestHeaders.add("authority", AuthHeaderUtils.getAuthHeader());

        JSONObject jsonParams = JSONObject.fromObject(params);

        // 请求
        HttpEntity<JSONObject> requestEntity = new HttpEntity<>(jsonParams, requestHeaders);
        // 初始化
        RestTemplate restTemplate = new RestTemplate();
        String result = "";
        // 请求
        try {
            // The response body is returned as text; any exception, including non-2xx responses
            // under RestTemplate's default error handler, is rethrown as BpmException.
            result = restTemplate.postForObject(url, requestEntity, String.class);
        } catch (Exception e) {
            throw new BpmException("更新服务异常");
        }
        return result;
    }
}
