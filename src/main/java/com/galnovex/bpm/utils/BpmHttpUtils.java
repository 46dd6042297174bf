/*
 * Sends HTTP requests with Apache HttpClient, adding an Operator header, the authority header from
 * AuthHeaderUtils, disabled compression and a default JSON content type. Each execute call builds
 * a fresh client into the inherited client field, and closeResponse later closes whichever client
 * that field holds. A request must therefore be executed and closed before the next one starts on
 * the same instance. executeOrgCenterHttpGet chains these steps: it runs a GET, checks the
 * response, parses the body as JSON and then releases everything.
 */
package com.galnovex.bpm.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnovex.bpm.BpmException;
import com.galnovex.bpm.engine.impl.BpmAuthentication;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * BPM-HTTP请求Util
 */
public class BpmHttpUtils extends HttpUtils {

	private static final Logger LOGGER = Logger.getLogger(BpmHttpUtils.class);

	/**
	 * Value sent as the Operator header by both execute methods, so set it before executing.
	 */
	private String Operator;

	public String getOperator() {
		return Operator;
	}

	public void setOperator(String operator) {
		Operator = operator;
	}

	public HttpResponse executeHttpRequest(HttpRequestBase request) {
		// Socket and connect timeouts are 300000 ms, which is five minutes.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(300000).setConnectTimeout(300000)
				.build();
		request.setConfig(requestConfig);
		BpmAuthentication.getSecurityTenantId();
		request.addHeader("Operator", Operator);// 先添加个Operator
		String authority = AuthHeaderUtils.getAuthHeader();
		// The header is logged masked, showing only whether it is null.
		LOGGER.info("查看AuthHeaderUtils.getAuthHeader()信息：：：：" + (authority == null ? null : "******"));
		request.addHeader("authority", authority);
		request.addHeader("Accept-Encoding", "none");

		CredentialsProvider provider = new BasicCredentialsProvider();
		// Replaces the shared client field on every call; this pool allows up to 500 connections
		// in total.
		client = HttpClientBuilder.create().setMaxConnTotal(500).setDefaultCredentialsProvider(provider).build();
		HttpResponse response = null;
		// 判断是否已经有了header Content-Type，如果没有要附默认值

		try {
			// A Content-Type supplied by the caller is kept; only requests without one get JSON in
			// UTF-8.
			if (request.getFirstHeader("Content-Type") == null) {

				request.addHeader(new BasicHeader("Content-Type", "application/json;charset=utf-8"));
			}
			response = client.execute(request);
			return response;
		} catch (ClientProtocolException e) {
			LOGGER.error("调用组织中心失败", e);
		} catch (IOException e) {
			LOGGER.error("调用组织中心失败", e);
		}
		// Protocol and I/O failures are logged and turned into a null return, so callers must
		// handle null.
		return null;
	}

	// 从cookie中截取authority中信息
	private String authorityByCookie(String cookieHeader) {
		Map<String, String> map = new HashMap<String, String>(4);
		String[] cookies = cookieHeader.split(";");
		String[] cookie = null;
		for (String cookieString : cookies) {
			cookie = cookieString.split("=", 2);
			map.put(cookie[0].trim(), cookie[1].trim());
		}
		return map.get("icop_context_bpm");
	}
	
	/**
	 * Same setup as executeHttpRequest but with a 200-connection pool; the authority header value
	 * comes from AuthHeaderUtils.
	 */
	public HttpResponse executeOrgCenterHttpRequest(HttpRequestBase request,String authority) {
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(300000).setConnectTimeout(300000)
				.build();
		request.setConfig(requestConfig);
		request.addHeader("Operator", Operator);// 先添加个Operator
		String header = AuthHeaderUtils.getAuthHeader();
		LOGGER.info("上下文信息"+(header == null ? null : "******"));
		request.addHeader("authority", header);
		request.addHeader("Accept-Encoding", "none");

		CredentialsProvider provider = new BasicCredentialsProvider();
		client = HttpClientBuilder.create().setMaxConnTotal(200).setDefaultCredentialsProvider(provider).build();
		HttpResponse response = null;
		// 判断是否已经有了header Content-Type，如果没有要附默认值

		try {
			if (request.getFirstHeader("Content-Type") == null) {

				request.addHeader(new BasicHeader("Content-Type", "application/json;charset=utf-8"));
			}
			response = client.execute(request);
			return response;
		} catch (ClientProtocolException e) {
			LOGGER.error("调用组织中心失败", e);
		} catch (IOException e) {
			LOGGER.error("调用组织中心失败", e);
		}
		return null;
	}
	public JsonNode executeOrgCenterHttpGet(String url,String authority) { 
		LOGGER.info("进入executeOrgCenterHttpGet，调用组织中心获取组织id：executeOrgCenterHttpGet，url："+url); 
		HttpGet request = new HttpGet(url); 
		HttpResponse response = executeOrgCenterHttpRequest(request,authority);
		JsonNode jsonNode = null;
		try { 
			// checkHttpResponse runs before parsing; the finally block releases the response and
			// closes the client even if either step throws.
			checkHttpResponse(response); 
			jsonNode = this.getJsonNode(response); 
		} finally {
			closeResponse(response); 
		} 
		LOGGER.info("解析组织中心的返回值：jsonNode："+jsonNode);
		return jsonNode; 
	} 
	/**
	 * Parses the entity stream into a Jackson tree. A null response also yields null. The response
	 * and client are closed before returning, so the later closeResponse call repeats the release.
	 */
	private JsonNode getJsonNode(Object responseObj) throws BpmException {
		HttpResponse response = (HttpResponse) responseObj;
		ObjectMapper objectMapper = new ObjectMapper();
			JsonNode responseNode = null;
			try {
				responseNode = objectMapper.readTree(response.getEntity().getContent());
			} catch (Exception e) {
				// 解析失败时返回null
			} finally {
				closeResponse(response);
			}
			return responseNode;
		}

	/**
	 * Drains the entity, closes the response if it is closeable, then closes the shared client; a
	 * null response skips only the first part. I/O errors are logged, not thrown.
	 */
	private void closeResponse(HttpResponse response) {
		if (response != null) {
			try {
				EntityUtils.consume(response.getEntity());
				if (response instanceof CloseableHttpResponse) {
					CloseableHttpResponse closeableHttpResponse = (CloseableHttpResponse) response;
					closeableHttpResponse.close();
				}
			} catch (IOException e) {
				LOGGER.error("关闭response时报错了", e);
			}
		}
		if (client != null) {
			if (client instanceof CloseableHttpClient) {
				CloseableHttpClient closeableHttpClient = (CloseableHttpClient) client;
				try {
					closeableHttpClient.close();
				} catch (IOException e) {
					LOGGER.error("关闭client时报错了", e);
				}
			}
		}
	}
}
