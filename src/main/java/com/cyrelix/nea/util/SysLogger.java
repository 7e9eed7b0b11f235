package com.cyrelix.nea.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System event log (security, start-up, ...), written to the "SysLogger" log.
 */
public class SysLogger {
	private static final Logger logger = LoggerFactory.getLogger(SysLogger.class);

	/**
	 * The single shared instance; the constructor is private.
	 */
	private static final SysLogger INSTANCE = new SysLogger();

	private SysLogger() {
	}

	public static SysLogger getInstance() {
		return INSTANCE;
	}

	/**
	 * @param category such as "SEC"
	 * @param action   such as "login", "startup"
	 * @param user     user name
	 * @param address  client address
	 * @param message  what happened
	 * @param clientId ad_client_id
	 */
	public void info(String category, String action, String user, String address, String message, int clientId) {
		// Placeholders bind in argument order (category, action, user, address, clientId,
		// message), so keep the pattern and the arguments in step. Null arguments print as "null".
		logger.info("[{}][{}] user={} addr={} client={}: {}", category, action, user, address, clientId, message);
	}

	public void error(String category, String action, String user, String address, String message, int clientId) {
		logger.error("[{}][{}] user={} addr={} client={}: {}", category, action, user, address, clientId, message);
	}
}
