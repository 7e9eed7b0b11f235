/*
 * Read-only snapshot of a login session. Lombok generates getters for every field except the user,
 * which is exposed as getUserWebImpl and through the null-safe getUserId and getUserName.
 */
package com.cyrelix.nea.core.control.web;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * A login session: its token, client and user
 */
@Getter
public class SessionInfo {
	private String sessionKey;
	private String sessionId;
	private int loginPort;
	private long creationTime;
	private long lastAccessTime;
	private String userIp;
	@Getter(AccessLevel.NONE)
	private UserWebImpl userWeb;

	public SessionInfo(int loginPort, String sessionKey, String sessionId, long creationTime, long lastAccessTime, String userIp,
			UserWebImpl userWeb) {
		this.loginPort = loginPort;
		this.sessionKey = sessionKey;
		this.sessionId = sessionId;
		this.creationTime = creationTime;
		this.lastAccessTime = lastAccessTime;
		this.userIp = userIp;
		this.userWeb = userWeb;
	}

	public UserWebImpl getUserWebImpl() {
		return userWeb;
	}

	/**
	 * @return -1 when no user
	 */
	public int getUserId() {
		// userWeb is null when load could not read the stored user.
		return userWeb == null ? -1 : userWeb.getUserId();
	}

	public String getUserName() {
		return userWeb == null ? null : userWeb.getUserName();
	}
}
