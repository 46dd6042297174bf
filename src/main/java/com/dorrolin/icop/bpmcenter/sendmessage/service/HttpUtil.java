/*
 * Sends HTTP GET requests and form-encoded POST requests and returns the response body as UTF-8
 * text. Both public methods build a request and pass it to execute. That method opens a new
 * default client for each call and closes both the client and the response when it is done, so no
 * connection is shared between calls. An HTTP error status is not treated as a failure, and its
 * body comes back as text like any other.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 消息中心、用户中心的HTTP调用：返回应答体文本
 */
public class HttpUtil {

	public static String get(String url) {
		return execute(new HttpGet(url));
	}

	/**
	 * Posts the map as form fields, each value as its toString().
	 */
	public static String newPost(String url, Map<String, Object> params) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// String.valueOf turns a null map value into the text "null" rather than leaving the
			// field out.
			fields.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
		return execute(post);
	}

	private static String execute(HttpUriRequest request) {
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// I/O failures are rethrown unchecked, so callers need no throws clause.
			throw new UncheckedIOException(e);
		}
	}
}
