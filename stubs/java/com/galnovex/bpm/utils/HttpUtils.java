package com.galnovex.bpm.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnovex.bpm.BpmException;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the BPM server's HttpUtils: GET and POST through executeHttpRequest, reading the JSON reply.
 */
public class HttpUtils {

	protected HttpClient client;

	public HttpResponse executeHttpRequest(HttpRequestBase request) {
		client = HttpClients.createDefault();
		try {
			return client.execute(request);
		} catch (IOException e) {
			throw new BpmException("request failed: " + request.getURI(), e);
		}
	}

	public JsonNode executeHttpGet(String url) {
		return readJson(executeHttpRequest(new HttpGet(url)));
	}

	public JsonNode executeHttpPostRequest(String url, String json) {
		HttpPost request = new HttpPost(url);
		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return readJson(executeHttpRequest(request));
	}

	/**
	 * A missing reply or a status other than 2xx is an error.
	 */
	public void checkHttpResponse(HttpResponse response) {
		if (response == null) {
			throw new BpmException("no response");
		}
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new BpmException("HTTP status " + status);
		}
	}

	private JsonNode readJson(HttpResponse response) {
		try {
			checkHttpResponse(response);
			return new ObjectMapper().readTree(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new BpmException("unreadable reply", e);
		} finally {
			close(response);
			close(client);
		}
	}

	private static void close(Object closeable) {
		if (closeable instanceof Closeable) {
			try {
				((Closeable) closeable).close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}
}
