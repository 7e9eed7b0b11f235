package com.cyrelix.nea.core.security.auth;

import java.util.Map;

/**
 * One step of the login check.
 */
public interface Authenticator {
	/**
	 * @param headerMap request headers (name to String[]) plus remote_address and remote_host
	 * @param parameterMap request parameters
	 * @return 0 when passed, else the fail type
	 */
	@SuppressWarnings("rawtypes")
	int authenticate(String user, String password, Map headerMap, Map parameterMap) throws AuthException;
}
