package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.AppTestSupport;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;

/**
 * Posts commands to /servlets/binserv/Do of the started program as root, as the normal user "test" or as a
 * guest (no token), and reads the database of the program.
 */
abstract class CommandsTestSupport extends AppTestSupport {

	/**
	 * GUEST is null, which sends the request without any token.
	 */
	static final String TEST = "test", GUEST = null;

	protected JSONObject postForm(String user, MultiValueMap<String, String> form) {
		return new JSONObject(rest.postForObject("/servlets/binserv/Do",
				new HttpEntity<>(form, headers(user, MediaType.APPLICATION_FORM_URLENCODED)), String.class));
	}

	protected JSONObject command(String user, String command, JSONObject params) {
		// The command name is put into the caller's params object itself, so a reused object
		// carries every key added before.
		return post(user, params.put("command", command));
	}

	protected static String unique(String prefix) {
		// The nanoTime in base 36 keeps names apart between calls in one run.
		return prefix + "_" + Long.toString(System.nanoTime(), 36);
	}
}
