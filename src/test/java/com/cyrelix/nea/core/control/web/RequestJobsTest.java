/*
 * Drives each request handler over HTTP against the running program. Most tests make a login token
 * with WebUtils.createToken and send it in the TOKEN header, while guest calls send none. The
 * static headers and post helpers are also used by RequestRulesTest; get fetches any path as text.
 * Tests that need data insert rows with ids taken from the nanosecond clock and remove them in
 * finally blocks, and the i18n test also clears the matching Redis keys.
 */
package com.cyrelix.nea.core.control.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The jobs of the request path, each through the started program: JSON commands posted to
 * /servlets/binserv/Do and the binary handlers under /servlets/binserv, with a login token of
 * WebUtils.createToken in the header TOKEN.
 */
class RequestJobsTest extends AppTestSupport {

	/**
	 * Used to read and delete the keys the program keeps in Redis.
	 */
	@Autowired
	private StringRedisTemplate redis;

	/**
	 * A null token leaves the header out, which is how the tests act as a guest. The content type
	 * is always JSON.
	 */
	static HttpHeaders headers(String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		if (token != null) {
			headers.set("TOKEN", token);
		}
		return headers;
	}

	/**
	 * handler is the path after /servlets/binserv/ and may carry a query string, as in
	 * "Do?token=..." in RequestRulesTest. The answer body must be a JSON object.
	 */
	static JSONObject post(TestRestTemplate rest, String handler, String token, JSONObject body) {
		return new JSONObject(rest.postForObject("/servlets/binserv/" + handler, new HttpEntity<>(body.toString(), headers(token)), String.class));
	}

	/**
	 * Returns the body as text; headers(token) also sets a JSON content type on this body-less
	 * GET.
	 */
	private String get(String path, String token) {
		return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers(token)), String.class).getBody();
	}

	@Test
	void whoamiAnswersTheUserOfTheToken() {
		// Whoami echoes the token it was called with and marks root as admin; 893 is root's id.
		String token = WebUtils.createToken("root");
		JSONObject answer = post(rest, "Do", token, new JSONObject().put("command", "MiscCmd").put("cmd", "Whoami"));
		assertEquals(0, answer.getInt("code"), answer.toString());
		JSONObject me = answer.getJSONObject("result");
		assertEquals("root", me.getString("name"));
		assertEquals(893, me.getInt("id"));
		assertEquals(token, me.getString("token"));
		assertTrue(me.getBoolean("admin"));
	}

	@Test
	void whosAnswersTheAskedAttributesOfTheUsers() {
		String token = WebUtils.createToken("root");
		// The users come back in the order asked: 893 is root and 900 is test.
		JSONObject answer = post(rest, "Do", token, new JSONObject().put("command", "MiscCmd").put("cmd", "Whos")
				.put("users", new JSONArray().put(893).put(900)).put("attrs", new JSONArray().put("name")));
		assertEquals(0, answer.getInt("code"), answer.toString());
		JSONArray users = answer.getJSONObject("result").getJSONArray("users");
		assertEquals(2, users.length(), users.toString());
		assertEquals("root", users.getJSONObject(0).getString("name"));
		assertEquals("test", users.getJSONObject(1).getString("name"));
	}

	@Test
	void loginAnswersTheLicenceStatus() {
		// With neither credentials nor a token, Login answers -1 and sends the client to the
		// "license" screen. RequestRulesTest asserts that this setup has no valid licence.
		JSONObject answer = post(rest, "Do", null, new JSONObject().put("command", "Login"));
		assertEquals(-1, answer.getInt("code"), answer.toString());
		assertEquals("license", answer.getString("next-screen"));
	}

	@Test
	void regCheckTellsTakenFreeAndEmptyNames() {
		// a=u checks a user name and answers a script call carrying an error number: 14 for a
		// taken name, 0 for a free one and 10 for an empty one. The nanosecond suffix keeps the
		// free name unused.
		assertEquals("setError(14)", get("/servlets/binserv/RegCheck?a=u&username=root", null).trim());
		assertEquals("setError(0)", get("/servlets/binserv/RegCheck?a=u&username=free" + System.nanoTime(), null).trim());
		assertEquals("setError(10)", get("/servlets/binserv/RegCheck?a=u&username=", null).trim());
	}

	@Test
	void regCheckRatesAnAllLowercasePasswordWeak() {
		// a=p rates a password; "goodlife" has only lower-case letters and gets weakness 1.
		assertEquals("setPwdWeak(1)", get("/servlets/binserv/RegCheck?a=p&pwd=goodlife", null).trim());
	}

	@Test
	void i18nAnswersTheTranslationsOfTheModuleAsNestedJson() {
		JdbcTemplate jdbc = jdbc();
		// The id comes from the nanosecond clock, and the module name carries the same id.
		long id = 800000 + System.nanoTime() % 100000;
		String module = "reqi18n" + id;
		jdbc.update("INSERT INTO CAT (ID, NAME, LOC, VALUE) VALUES (?, ?, 'FRONT_END', NULL)", id, module);
		// The key "menu.home" comes back split on its dot, as {"menu":{"home":...}}.
		jdbc.update("INSERT INTO AD_TRANS (ID, B_LANGUAGE_ID, CAT_ID, KV, TRANS) VALUES (?, 1, ?, 'menu.home', '首页')", id, id);
		try {
			// The file name is the module, then the locale, then .json.
			JSONObject bundle = new JSONObject(get("/servlets/binserv/I18n/" + module + ".zh_CN.json", null));
			assertEquals("首页", bundle.getJSONObject("menu").getString("home"));
		} finally {
			jdbc.update("DELETE FROM AD_TRANS WHERE ID = ?", id);
			jdbc.update("DELETE FROM CAT WHERE ID = ?", id);
			// The pattern covers this module and locale under FRONT_END with any value in the
			// starred segment, so no cached bundle outlasts the deleted rows.
			redis.delete(redis.keys("portal:messages:*:zh_CN:" + module + ":FRONT_END"));
		}
	}

	@Test
	void clientConfigAnswersTheAdSqlOfTheLastSegment() {
		JdbcTemplate jdbc = jdbc();
		long id = 800000 + System.nanoTime() % 100000;
		String name = "req_client_config_" + id;
		// VALUE is JSON text, and ClientConfig answers it as JSON, chosen by the NAME given in the
		// last path segment.
		jdbc.update("INSERT INTO AD_SQL (ID, AD_CLIENT_ID, NAME, VALUE, ISACTIVE) VALUES (?, 37, ?, '{\"pageSize\":20}', 'Y')", id, name);
		try {
			assertEquals(20, new JSONObject(get("/servlets/binserv/ClientConfig/" + name, null)).getInt("pageSize"));
		} finally {
			jdbc.update("DELETE FROM AD_SQL WHERE ID = ?", id);
		}
	}

	@Test
	void sessionAnswersTheUserOfTheTokenAsked() {
		String token = WebUtils.createToken("root");
		// The token is used once on Do before Session is asked. Session takes the token as the
		// whole query string and answers uid and uname.
		post(rest, "Do", token, new JSONObject().put("command", "MiscCmd").put("cmd", "Whoami"));
		JSONObject session = new JSONObject(get("/servlets/binserv/Session?" + token, null));
		assertEquals(893, session.getInt("uid"));
		assertEquals("root", session.getString("uname"));
	}

	@Test
	void logoutEndsThePortalSessionAndTheUserCentreToken() {
		String token = WebUtils.createToken("root");
		// Logout with the token in the header answers 0 and marks the "basic" field of the token's
		// Redis hash as "dying". After that, the same token gets login-first.
		JSONObject answer = new JSONObject(get("/servlets/binserv/Logout", token));
		assertEquals(0, answer.getInt("code"), answer.toString());
		assertTrue(String.valueOf(redis.opsForHash().get("lifecycle:user:token:info:" + token, "basic")).contains("\"dying\""));
		JSONObject after = post(rest, "Do", token, new JSONObject().put("command", "MiscCmd").put("cmd", "Whoami"));
		assertEquals("login-first", after.getString("message"));
	}

	@Test
	void handleRunsTheCommandOfTheBody() {
		String token = WebUtils.createToken("root");
		// Handle runs the same command body as Do but puts the Do-style answer under "data".
		JSONObject answer = post(rest, "Handle", token, new JSONObject().put("command", "MiscCmd").put("cmd", "Whoami"));
		assertEquals(0, answer.getInt("code"), answer.toString());
		assertEquals("root", answer.getJSONObject("data").getJSONObject("result").getString("name"));
	}
}
