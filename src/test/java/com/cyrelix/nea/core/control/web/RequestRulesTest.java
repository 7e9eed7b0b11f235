/*
 * Checks the rules that Do applies before a command runs, reusing the static post of
 * RequestJobsTest. A command is found by its short name or its full class name, and an unknown
 * name or a missing login gives code -1 with a message. The token may come from the header, a
 * token parameter or an SSOTOKEN cookie. The tests also cover how Whos filters users for someone
 * not admin, the licence check of Login, and logout by a usertoken parameter.
 */
package com.cyrelix.nea.core.control.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The rules the request path rests on: how Do finds the command, who may run it, where the token
 * is found, and the licence check of Login.
 */
class RequestRulesTest extends AppTestSupport {

	/**
	 * Builds a fresh body on every call, so a test that overwrites "command" changes only its own
	 * copy.
	 */
	private static JSONObject whoami() {
		return new JSONObject().put("command", "MiscCmd").put("cmd", "Whoami");
	}

	@Test
	void dottedCommandNameIsAFullClassName() {
		String token = WebUtils.createToken("root");
		// A name with dots is used as a class name, here the class of MiscCmd itself.
		JSONObject answer = RequestJobsTest.post(rest, "Do", token, whoami().put("command", "com.cyrelix.nea.core.control.ejb.command.MiscCmd"));
		assertEquals(0, answer.getInt("code"), answer.toString());
		assertEquals("root", answer.getJSONObject("result").getString("name"));
	}

	@Test
	void unknownCommandIsAnsweredAsAnError() {
		String token = WebUtils.createToken("root");
		JSONObject answer = RequestJobsTest.post(rest, "Do", token, new JSONObject().put("command", "NoSuchCommand"));
		assertEquals(-1, answer.getInt("code"));
		assertEquals("command NoSuchCommand not found", answer.getString("message"));
	}

	@Test
	void guestIsRefusedACommandThatNeedsLogin() {
		JSONObject answer = RequestJobsTest.post(rest, "Do", null, whoami());
		assertEquals(-1, answer.getInt("code"));
		assertEquals("login-first", answer.getString("message"));
	}

	@Test
	void tokenIsTakenFromTheParameterAndTheCookieToo() {
		String token = WebUtils.createToken("root");
		// The null token leaves the TOKEN header out, so the token can come only from the query
		// parameter here, and only from the cookie in the second request.
		JSONObject byParam = RequestJobsTest.post(rest, "Do?token=" + token, null, whoami());
		assertEquals(token, byParam.getJSONObject("result").getString("token"));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add(HttpHeaders.COOKIE, "SSOTOKEN=" + token);
		JSONObject byCookie = new JSONObject(rest.postForObject("/servlets/binserv/Do", new HttpEntity<>(whoami().toString(), headers), String.class));
		assertEquals(token, byCookie.getJSONObject("result").getString("token"));
	}

	@Test
	void usersAskedAreFilteredByTheGroupPermissionsOfAUserNotAdmin() {
		// test is not admin and has no group permissions here, so the asked users are filtered out
		// instead of refused: code 0 and an empty list.
		String token = WebUtils.createToken("test");
		JSONObject answer = RequestJobsTest.post(rest, "Do", token, new JSONObject().put("command", "MiscCmd").put("cmd", "Whos")
				.put("users", new JSONArray().put(893).put(900)).put("attrs", new JSONArray().put("name")));
		assertEquals(0, answer.getInt("code"), answer.toString());
		assertEquals(0, answer.getJSONObject("result").getJSONArray("users").length());
	}

	@Test
	void loginWithoutValidLicenceIsRefusedBeforeTheCredentialsAreChecked() {
		// Precondition for the rest of the test: this setup has no valid licence.
		assertFalse(CAClient.getInstance().isLicenseValid());
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		ResponseEntity<String> response = rest.exchange("/servlets/binserv/Do", HttpMethod.POST,
				new HttpEntity<>("command=Login&j_username=root&j_password=whatever", headers), String.class);
		JSONObject answer = new JSONObject(response.getBody());
		assertEquals("license", answer.getString("next-screen"));
		List<String> cookies = response.getHeaders().get(HttpHeaders.SET_COOKIE);
		// A response without Set-Cookie gives null, which also passes.
		assertTrue(cookies == null || cookies.stream().noneMatch(c -> c.startsWith("token")), String.valueOf(cookies));
	}

	@Test
	void guestLogoutEndsTheSessionOfTheUserTokenGiven() {
		String token = WebUtils.createToken("root");
		RequestJobsTest.post(rest, "Do", token, whoami());
		// This Logout sends no header; the usertoken parameter names the session to end.
		JSONObject answer = new JSONObject(rest.getForObject("/servlets/binserv/Logout?usertoken=" + token, String.class));
		assertEquals(0, answer.getInt("code"), answer.toString());
		assertEquals("login-first", RequestJobsTest.post(rest, "Do", token, whoami()).getString("message"));
		// Ending the same token a second time answers -1 because its session is already gone.
		JSONObject unknown = new JSONObject(rest.getForObject("/servlets/binserv/Logout?usertoken=" + token, String.class));
		assertEquals(-1, unknown.getInt("code"));
	}
}
