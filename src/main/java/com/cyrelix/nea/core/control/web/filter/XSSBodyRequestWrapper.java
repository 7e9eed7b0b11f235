/*
 * Reads the whole request body once in the constructor and, when it parses as a JSON object or
 * array, passes every string value through XssUtil.xssEncode before keeping the bytes.
 * getInputStream and getReader replay that stored copy, and the content length reports its size,
 * so anything reading later gets the encoded body with a matching length.
 */
package com.cyrelix.nea.core.control.web.filter;

import com.cyrelix.nea.core.control.web.filter.util.XssUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON request whose string values in the body have the HTML special characters replaced by their
 * full-width forms (XssUtil.xssEncode); a body that is not JSON is passed as it is
 */
public class XSSBodyRequestWrapper extends HttpServletRequestWrapper {
	private static final Logger logger = LoggerFactory.getLogger(XSSBodyRequestWrapper.class);

	private final byte[] body;
	private final Charset charset;

	public XSSBodyRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		// With no declared encoding UTF-8 is used; the same charset decodes the body, encodes the
		// result and backs getReader.
		charset = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(request.getCharacterEncoding());
		try (InputStream is = request.getInputStream()) {
			body = clean(new String(is.readAllBytes(), charset)).getBytes(charset);
		}
	}

	private static String clean(String text) {
		// The trimmed text only decides the format; a body that is not JSON comes back as the
		// untrimmed original, while JSON is re-serialized and may lose its spacing.
		String t = text.trim();
		try {
			if (t.startsWith("{")) {
				return ((JSONObject) encode(new JSONObject(t))).toString();
			} else if (t.startsWith("[")) {
				return ((JSONArray) encode(new JSONArray(t))).toString();
			}
		} catch (JSONException e) {
			logger.debug("Body is not json: {}", e.getMessage());
		}
		return text;
	}

	/**
	 * Recurses into nested objects and arrays; only values change, never keys, and numbers,
	 * booleans and JSON null are returned as they are.
	 */
	private static Object encode(Object value) {
		if (value instanceof JSONObject) {
			JSONObject jo = (JSONObject) value;
			for (String key : jo.keySet()) {
				jo.put(key, encode(jo.get(key)));
			}
			return jo;
		} else if (value instanceof JSONArray) {
			JSONArray ja = (JSONArray) value;
			for (int i = 0; i < ja.length(); i++) {
				ja.put(i, encode(ja.get(i)));
			}
			return ja;
		} else if (value instanceof String) {
			return XssUtil.xssEncode((String) value);
		}
		return value;
	}

	@Override
	public ServletInputStream getInputStream() {
		// Each call opens a fresh stream over the same bytes, so the body can be read more than
		// once.
		final ByteArrayInputStream bis = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return bis.read();
			}

			@Override
			public boolean isFinished() {
				return bis.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				// Only blocking reads are supported.
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() {
		return new BufferedReader(new InputStreamReader(getInputStream(), charset));
	}

	@Override
	public int getContentLength() {
		return body.length;
	}

	@Override
	public long getContentLengthLong() {
		return body.length;
	}
}
