package com.cyrelix.nea.core.web.shell;

import com.cyrelix.AppTestSupport;
import com.cyrelix.nea.core.control.web.WebUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs web shell command lines as the program gets them: {"command":"MiscCmd","cmd":"webShell","cmdline":...}
 * posted to /servlets/binserv/Do with the TOKEN header, as root and as a normal user of its own (shellsync_u).
 */
abstract class ShellTestSupport extends AppTestSupport {

	static final long USER_ID = 11001;
	static final String USER = "shellsync_u";

	@LocalServerPort
	private int port;

	@Autowired
	private DataSource dataSource;

	protected String rootToken;
	protected String userToken;

	protected JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource);
	}

	@BeforeEach
	void login() {
		if (jdbc().queryForObject("SELECT COUNT(*) FROM USERS WHERE ID = ?", Integer.class, USER_ID) == 0) {
			jdbc().update("INSERT INTO USERS (ID, AD_CLIENT_ID, NAME, TRUENAME, ISACTIVE, ISADMIN, SGRADE, LANGUAGE, B_LANGUAGE_ID, SCOPE,"
					+ " NEEDRESETPWD, LASTPWDMODIFIEDDATE, CREATIONDATE, MODIFIEDDATE, OWNERID, MODIFIERID)"
					+ " VALUES (?, 37, ?, ?, 'Y', 'N', 0, 'zh_CN', 1, 'inter', 'N', SYSDATE, SYSDATE, SYSDATE, 893, 893)", USER_ID, USER, USER);
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/servlets/binserv/Do");
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0 Safari/537.36");
		request.setRemoteAddr("127.0.0.1");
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
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/servlets/binserv/Do"))
				.header("Content-Type", "application/json").header("TOKEN", token)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		JSONObject answer = new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
		return answer.getJSONObject("result");
	}

	protected String message(JSONObject result) {
		return result.optString("message");
	}
}
