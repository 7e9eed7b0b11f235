package com.cyrelix.leap;

import com.cyrelix.AppTestSupport;

import org.json.JSONObject;

/**
 * Posts JSON commands to /servlets/binserv/Do of the started program as root.
 */
public abstract class LeapTestSupport extends AppTestSupport {

	/**
	 * Runs MiscCmd with the handler of the full class name cmd and the given parameters.
	 */
	protected JSONObject misc(String cmd, JSONObject params) {
		return misc(ROOT, cmd, params);
	}

	/**
	 * Like misc, the body is posted as the root user.
	 */
	protected JSONObject post(JSONObject body) {
		return post(ROOT, body);
	}
}
