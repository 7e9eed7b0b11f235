/*
 * Sends form-encoded POST requests and turns each reply into a ValueHolder with "code" and
 * "message" entries. All instances share one static connection pool, and each instance builds its
 * own client on it. A non-200 HTTP status gives code -1 plus the status text. Otherwise the
 * "sip_status" response header, resolved through SipStatus, decides the code.
 */
package com.cyrelix.nea.core.rest;

import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.util.HttpComponentsUtil;
import com.cyrelix.nea.util.Tools;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {
	private static Logger logger = LoggerFactory.getLogger(RestClient.class);

	/**
	 * Built once per class load, so its limits apply to all RestClient instances together: 200
	 * connections overall and at most 5 at a time to one route.
	 */
	private static PoolingHttpClientConnectionManager cm = null;

	static {
		cm = new PoolingHttpClientConnectionManager();
		cm.setMaxTotal(200);
		cm.setDefaultMaxPerRoute(5);
	}

	private CloseableHttpClient httpClient = null;

	public RestClient() {
		// The client has no pool of its own, so instances compete for the shared one.
		httpClient = HttpClients.custom().setConnectionManager(cm).build();
	}

	public ValueHolder sendRequest(String url,
			Map<String, Object> params) throws Exception {

		String result = "";
		long startTime = System.currentTimeMillis();
		long endTime = 0;
		HttpPost post = new HttpPost(url);

		List<NameValuePair> pairs = HttpComponentsUtil
				.covertParams2NVPS(params);
		// Parameters are encoded as UTF-8, matching the charset declared in the Content-Type
		// header.
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8.name()));
		post.addHeader("Accept-Encoding", "UTF-8");
		post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		CloseableHttpResponse response = null;
		ValueHolder vh = new ValueHolder();
		try {
			response = httpClient.execute(post);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				vh.put("code",  String.valueOf(-1));
				vh.put("message", "服务器请求失败, HTTP错误码:" + statusCode + ":" +
						response.getStatusLine().getReasonPhrase());
			} else {

				String sip_status = response.getFirstHeader("sip_status").getValue();
				// An unrecognised header value gives a null status, which leads to code -1 and a
				// fixed message, and the body is not read.
				SipStatus status = SipStatus.getStatus(sip_status);
				int code = 0;
				if( status != null  ) {
					// non-success statuses are reported as negative codes, never 0
					if(  !status.equals(SipStatus.SUCCESS ) ){
						code = -Tools.getInt(status.getCode(), 1);
						if( code == 0 ) {
							code = -1;
						}
					}
					HttpEntity entity = response.getEntity();
					result = EntityUtils.toString(entity,StandardCharsets.UTF_8.name());
					EntityUtils.consume(entity);
				} else{
					code = -1;
					result = "服务器请求失败, 未找到STATUS标志";
				}
				// SUCCESS leaves code at 0, and every other recognised status gives a negative
				// code, stored as a string as on the error path.
				vh.put("code", String.valueOf(code));
				vh.put("message", result);
			}
		} finally {
			if (null != response) {
				// Closing in finally frees the pooled connection even when execute or reading the
				// body throws.
				response.close();
			}
		}

		return vh;
	}
}
