/*
 * Base class for web shell tests. Before each test it makes sure the normal user exists, binds a
 * mock servlet request to the thread and creates tokens for root and that user; after each test it
 * removes the binding. shell() wraps a command line in the JSON body the program expects, posts it
 * with the chosen token through the inherited REST client and returns only the result object.
 */
package com.cyrelix.nea.core.web.shell;

import com.cyrelix.AppTestSupport;
import com.cyrelix.nea.core.control.web.WebUtils;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs web shell command lines as the program gets them: {"command":"MiscCmd","cmd":"webShell","cmdline":...}
 * posted to /servlets/binserv/Do with the TOKEN header, as root and as a normal user of its own (shellsync_u).
 */
abstract class ShellTestSupport extends AppTestSupport {

	/**
	 * A fixed id so the user row is inserted once and later tests find it and skip the insert.
	 */
	static final long USER_ID = 11001;
	static final String USER = "shellsync_u";

	protected String rootToken;
	protected String userToken;

	@BeforeEach
	void login() {
		// The insert runs only when the row is absent, because the row outlives each test and a
		// second insert would repeat the primary key.
		if (jdbc().queryForObject("SELECT COUNT(*) FROM USERS WHERE ID = ?", Integer.class, USER_ID) == 0) {
			jdbc().update("INSERT INTO USERS (ID, AD_CLIENT_ID, NAME, TRUENAME, ISACTIVE, ISADMIN, SGRADE, LANGUAGE, B_LANGUAGE_ID, SCOPE,"
					+ " NEEDRESETPWD, LASTPWDMODIFIEDDATE, CREATIONDATE, MODIFIEDDATE, OWNERID, MODIFIERID)"
					+ " VALUES (?, 37, ?, ?, 'Y', 'N', 0, 'zh_CN', 1, 'inter', 'N', SYSDATE, SYSDATE, SYSDATE, 893, 893)", USER_ID, USER, USER);
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/servlets/binserv/Do");
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0 Safari/537.36");
		request.setRemoteAddr("127.0.0.1");
		// The mock request, with an agent and an address, is bound to the thread before
		// createToken is called. unbind clears it so it does not carry over to other tests on the
		// same thread.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
		rootToken = WebUtils.createToken("root");
		userToken = WebUtils.createToken(USER);
	}

	@AfterEach
	void unbind() {
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * @return the "result" of the answer: what the shell command returned
	 */
	protected JSONObject shell(String token, String cmdline) throws Exception {
		String body = new JSONObject().put("command", "MiscCmd").put("cmd", "webShell").put("cmdline", cmdline).toString();
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("TOKEN", token);
		// A reply without a "result" object makes getJSONObject throw JSONException.
		return new JSONObject(rest.postForObject("/servlets/binserv/Do", new HttpEntity<>(body, headers), String.class)).getJSONObject("result");
	}

	protected String message(JSONObject result) {
		// optString gives an empty string when a result has no message.
		return result.optString("message");
	}
}
