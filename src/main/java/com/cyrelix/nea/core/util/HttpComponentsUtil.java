package com.cyrelix.nea.core.util;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP helpers over Apache HttpComponents: client address behind proxies, json post.
 */
public class HttpComponentsUtil {

	/**
	 * Headers in which proxies pass the address of the client, first one first
	 */
	private static final String[] CLIENT_IP_HEADERS = { "X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP",
			"WL-Proxy-Client-IP" };

	/**
	 * A single client is shared by every call and never closed. createSystem takes proxy and TLS
	 * settings from the JVM system properties.
	 */
	private static final CloseableHttpClient httpClient = HttpClients.createSystem();

	/**
	 * @return address of the client: the first address of the proxy headers, else the remote
	 *         address of the request
	 */
	public static String getClientAddress(HttpServletRequest request) {
		// Headers are tried in array order, and the first usable one wins even when a later header
		// holds another address.
		for (String header : CLIENT_IP_HEADERS) {
			String ip = request.getHeader(header);
			// Some proxies write "unknown" when they don't have the address, so that value is
			// passed over.
			if (Validator.isNotNull(ip) && !"unknown".equalsIgnoreCase(ip)) {
				int idx = ip.indexOf(',');
				return (idx > 0 ? ip.substring(0, idx) : ip).trim();
			}
		}
		return request.getRemoteAddr();
	}

	/**
	 * Headers to pass the client's address on to another server: the proxy headers of the request,
	 * with "X-Forwarded-For" set to the client address when the request has none.
	 * 
	 * @param withToken also copy the "token" header of the request
	 */
	public static Map<String, String> copyClientIPHeaders(HttpServletRequest request, boolean withToken) {
		Map<String, String> headers = new HashMap<>();
		for (String header : CLIENT_IP_HEADERS) {
			String value = request.getHeader(header);
			if (Validator.isNotNull(value)) {
				headers.put(header, value);
			}
		}
		// With no proxy in front, the next server still learns the sender of this request.
		if (!headers.containsKey("X-Forwarded-For")) {
			headers.put("X-Forwarded-For", request.getRemoteAddr());
		}
		if (withToken) {
			String token = request.getHeader("token");
			if (Validator.isNotNull(token)) {
				headers.put("token", token);
			}
		}
		return headers;
	}

	/**
	 * Posts json (UTF-8) to url with headers.
	 * 
	 * @return the response body
	 * @throws NDSRuntimeException when the answer is not 2xx
	 */
	public static String httpPostJson(String url, String json, Map<String, String> headers) throws IOException {
		HttpPost post = new HttpPost(url);
		if (headers != null) {
			headers.forEach(post::setHeader);
		}
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		// Closing the response hands its connection back to the client's pool. The body is read
		// before that.
		try (CloseableHttpResponse response = httpClient.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? null
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// The body is read before the status check so the error message carries it. Any
			// non-2xx status, including a 3xx, throws.
			if (status < 200 || status >= 300) {
				throw new NDSRuntimeException("HTTP " + status + " from " + url + ": " + body);
			}
			return body;
		}
	}

	/**
	 * @return one form pair per entry, the value as String ("" for null)
	 */
	public static List<NameValuePair> covertParams2NVPS(Map<String, Object> params) {
		List<NameValuePair> pairs = new ArrayList<>();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue())));
			}
		}
		return pairs;
	}
}
