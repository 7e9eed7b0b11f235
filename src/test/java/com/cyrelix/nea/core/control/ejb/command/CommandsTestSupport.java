package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.AppTestSupport;
import com.cyrelix.nea.core.control.web.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.MultiValueMap;

/**
 * Posts commands to /servlets/binserv/Do of the started program as root, as the normal user "test" or as a
 * guest (no token), and reads the database of the program.
 */
abstract class CommandsTestSupport extends AppTestSupport {

	static final String ROOT = "root", TEST = "test", GUEST = null;

	private static final Map<String, String> tokens = new HashMap<>();

	@Autowired
	protected TestRestTemplate rest;

	@Autowired
	private DataSource dataSource;

	protected JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource);
	}

	protected static String token(String user) {
		return tokens.computeIfAbsent(user, WebUtils::createToken);
	}

	protected HttpHeaders headers(String user, MediaType type) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(type);
		if (user != null) {
			headers.set("TOKEN", token(user));
		}
		return headers;
	}

	protected JSONObject post(String user, JSONObject body) {
		return new JSONObject(rest.postForObject("/servlets/binserv/Do",
				new HttpEntity<>(body.toString(), headers(user, MediaType.APPLICATION_JSON)), String.class));
	}

	protected JSONObject postForm(String user, MultiValueMap<String, String> form) {
		return new JSONObject(rest.postForObject("/servlets/binserv/Do",
				new HttpEntity<>(form, headers(user, MediaType.APPLICATION_FORM_URLENCODED)), String.class));
	}

	protected JSONObject command(String user, String command, JSONObject params) {
		return post(user, params.put("command", command));
	}

	/**
	 * MiscCmd with the CmdHandler cmd
	 */
	protected JSONObject misc(String user, String cmd, JSONObject params) {
		return post(user, params.put("command", "MiscCmd").put("cmd", cmd));
	}

	protected static String unique(String prefix) {
		return prefix + "_" + Long.toString(System.nanoTime(), 36);
	}
}
