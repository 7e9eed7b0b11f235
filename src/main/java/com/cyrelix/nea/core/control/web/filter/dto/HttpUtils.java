package com.cyrelix.nea.core.control.web.filter.dto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP GET calls to the user centre
 */
public class HttpUtils {
	/**
	 * Both the connect and the read timeout use this value, so one GET can wait about 10 seconds
	 * to connect and about 10 more between reads.
	 */
	private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);
	private static final int TIMEOUT_MS = 10000;

	/**
	 * @return url with the parameters (url-encoded) appended to its query
	 */
	public static String buildGetParam(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		// The first parameter gets '?' only when the url has no query yet; otherwise every
		// parameter is joined with '&'.
		boolean first = url.indexOf('?') < 0;
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				sb.append(first ? '?' : '&');
				first = false;
				// A null value is written as "key=" with nothing after it. A null key is not
				// handled.
				sb.append(encode(e.getKey())).append('=').append(e.getValue() == null ? "" : encode(e.getValue()));
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			// The JVM always supports UTF-8, so the unencoded fallback below is not reached in
			// practice.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * @return the JSON object of the reply, null when the call failed or the reply is not a JSON object
	 */
	public static JSONObject sendGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestProperty("Accept", "application/json");
			// A reply other than 200 gives null without reading the body, and the status is
			// logged.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.error("GET {} answers {}", withoutQuery(url), status);
				return null;
			}
			String body;
			try (InputStream is = conn.getInputStream()) {
				body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
			// A body that is not a JSON object throws JSONException, which the catch turns into
			// null.
			return new JSONObject(body);
		} catch (IOException | JSONException e) {
			// Only the part before '?' is logged, so the query never reaches the log.
			logger.error("Fail to GET {}: {}", withoutQuery(url), e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return on a bad status.
				conn.disconnect();
			}
		}
	}

	/**
	 * the query may hold a token, it is left out of the log
	 */
	private static String withoutQuery(String url) {
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}
}
