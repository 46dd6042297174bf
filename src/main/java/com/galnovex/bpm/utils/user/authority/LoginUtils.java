/*
 * Fetches an authentication value from a remote login service using credentials read from
 * configuration. getAuthority drives the flow: getParam reads the properties and encrypts the
 * password with DESUtils, and formatUrl turns that map into a query string on the login address.
 * The "authentication" field of the POST response is returned. Failures are logged and give an
 * empty string.
 */
package com.galnovex.bpm.utils.user.authority;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class LoginUtils {
	private static Logger logger = LoggerFactory.getLogger(LoginUtils.class);

	/**
	 * The map holds userName, the encrypted userPassword, systemId and url (host plus login path).
	 * If loading or encryption throws, the map holds only the keys put before the failure, which
	 * may be none.
	 */
	private static Map<String, String> getParam(){
		Map<String,String> param = new HashMap<String,String>();
		try {
			Properties properties = ConfigUtils.load();
			logger.info("------------------读取配置信息---------------------------");
			// 基础HOST地址
	        String baseHost = properties.getProperty("icop.workbench.host");
	        String loginUrl = properties.getProperty("icop.workbench.login");
	     // 登录账号            
	        String userName = properties.getProperty("userName");
		    // 登录密码      
		    String userPassword = properties.getProperty("userPassword");
		 // 登录系统ID     
		    String systemId = properties.getProperty("systemId");
		    
		    param.put("userName", userName);
		    param.put("userPassword", DESUtils.encrypt(userPassword));
		    param.put("systemId", systemId);
		    param.put("url", baseHost+loginUrl);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("读取配置信息失败！",e);
		}
		return param;
	}

	/**
	 * 拼装请求ur与参数
	 */
	public static String formatUrl(Map<String,String> param,String url){
		String result = "";
		StringBuffer sb = new StringBuffer();
		for (String key : param.keySet()) {
			sb.append("&"+key+"="+param.get(key));
		}
		// substring(1) drops the leading "&". For example {a=1, b=2} with url "h" gives
		// "h?a=1&b=2" in HashMap order. An empty map makes substring throw, and getAuthority
		// catches that.
		result = url+"?"+sb.toString().substring(1);
		return result;
	}

	/**
	 * 获取登录信息
	 */
	public static String getAuthority(){
		logger.info("--------------------获取登录信息-----------");
		String result = "";
		try {
			Map<String,String> param = LoginUtils.getParam();
			RestTemplate restTemplate = new RestTemplate();
			String url = formatUrl(param,param.get("url") );
			System.out.println("获取登录信息的url："+param.get("url"));
			JSONObject object = restTemplate.postForObject(url, null,
					JSONObject.class, param);
			// A null body throws here and leaves result as "". A body without the key makes result
			// null, which the masked print below allows for.
			result = object.getString("authentication");
		} catch (Exception e) {
			logger.error("请求登录信息失败！",e);
		}
		System.out.println("登录认证信息："+(result == null || result.isEmpty() ? "" : "******"));
		return result;
	}
}
