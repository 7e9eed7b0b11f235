package com.cyrelix.nea.core.web.welcome;

import com.cyrelix.nea.core.control.web.UserWebImpl;

/**
 * Contract for working out which welcome page URL a user lands on.
 */
public interface Manager {
	/**
	 * calculate welcome page URL
	 * @param user
	 * @return welcome page URL
	 */
	public String getWelcomePageURL(UserWebImpl user);
}
