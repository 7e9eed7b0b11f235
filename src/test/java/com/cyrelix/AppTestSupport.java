package com.cyrelix;

import com.cyrelix.nea.core.control.web.WebUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base of the tests that run through the started program: one shared context on a random port, over the test
 * settings of src/test/resources/config/application.yml (in-memory H2 seeded from db/*.sql). Holds the helpers the
 * tests share: the program's database, and JSON commands posted to /servlets/binserv/Do as a user.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTestSupport {

	protected static final String ROOT = "root";

	private static final Map<String, String> tokens = new HashMap<>();

	static {
		// Runs on class load, before Spring builds the context, so the folder exists when the
		// program starts.
		new File("target/test-nea/conf").mkdirs();
	}

	@Autowired
	protected TestRestTemplate rest;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	protected JdbcTemplate jdbc() {
		return jdbcTemplate;
	}

	/**
	 * @return a login token of the user, made once per user (WebUtils.createToken)
	 */
	protected static String token(String user) {
		return tokens.computeIfAbsent(user, WebUtils::createToken);
	}

	/**
	 * @param user null for a guest (no token)
	 */
	protected static HttpHeaders headers(String user, MediaType type) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(type);
		// A guest sends no TOKEN header at all, not an empty one.
		if (user != null) {
			headers.set("TOKEN", token(user));
		}
		return headers;
	}

	/**
	 * Posts the JSON command to /servlets/binserv/Do as the user (null: a guest)
	 */
	protected JSONObject post(String user, JSONObject body) {
		return new JSONObject(rest.postForObject("/servlets/binserv/Do",
				new HttpEntity<>(body.toString(), headers(user, MediaType.APPLICATION_JSON)), String.class));
	}

	/**
	 * MiscCmd with the CmdHandler cmd
	 */
	protected JSONObject misc(String user, String cmd, JSONObject params) {
		// put changes params itself and returns it, so the caller's object gains command and cmd,
		// replacing any it had.
		return post(user, params.put("command", "MiscCmd").put("cmd", cmd));
	}
}
