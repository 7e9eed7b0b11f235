package com.cyrelix.leap;

import com.cyrelix.AppTestSupport;
import com.cyrelix.nea.core.control.web.WebUtils;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Posts JSON commands to /servlets/binserv/Do of the started program as root.
 */
public abstract class LeapTestSupport extends AppTestSupport {

	@Autowired
	protected TestRestTemplate rest;

	private static String token;

	protected HttpHeaders rootHeaders() {
		if (token == null) {
			token = WebUtils.createToken("root");
		}
		HttpHeaders headers = new HttpHeaders();
		headers.set("Token", token);
		return headers;
	}

	/**
	 * Runs MiscCmd with the handler of the full class name cmd and the given parameters.
	 */
	protected JSONObject misc(String cmd, JSONObject params) {
		return post(params.put("command", "MiscCmd").put("cmd", cmd));
	}

	protected JSONObject post(JSONObject body) {
		HttpHeaders headers = rootHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		String answer = rest.postForObject("/servlets/binserv/Do", new HttpEntity<>(body.toString(), headers), String.class);
		return new JSONObject(answer);
	}
}
