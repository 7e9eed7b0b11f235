package com.cyrelix.nea.core.security.auth;

import java.util.Map;

/**
 * Called when a login attempt has failed.
 */
public interface AuthFailure {
	/**
	 * Raw maps, the same as in Authenticator.authenticate.
	 */
	@SuppressWarnings("rawtypes")
	void onFailure(String user, Map headerMap, Map parameterMap) throws AuthException;
}
