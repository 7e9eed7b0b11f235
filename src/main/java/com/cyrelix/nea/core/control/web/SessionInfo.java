package com.cyrelix.nea.core.control.web;

/**
 * A login session: its token, client and user
 */
public class SessionInfo {
	private String sessionKey;
	private String sessionId;
	private int loginPort;
	private long creationTime;
	private long lastAccessTime;
	private String userIp;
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

	public String getSessionKey() {
		return sessionKey;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getLoginPort() {
		return loginPort;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public String getUserIp() {
		return userIp;
	}

	public UserWebImpl getUserWebImpl() {
		return userWeb;
	}

	/**
	 * @return -1 when no user
	 */
	public int getUserId() {
		return userWeb == null ? -1 : userWeb.getUserId();
	}

	public String getUserName() {
		return userWeb == null ? null : userWeb.getUserName();
	}
}
