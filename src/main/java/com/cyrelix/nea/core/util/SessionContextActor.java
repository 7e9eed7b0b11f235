package com.cyrelix.nea.core.util;

import javax.servlet.http.HttpSession;

/**
 * An object kept in the user's session, told when the session starts and ends.
 */
public interface SessionContextActor {

	/**
	 * Called once with the session that is starting.
	 */
	void init(HttpSession session);

	/**
	 * Called when the session ends. The session is not passed.
	 */
	void destroy();
}
