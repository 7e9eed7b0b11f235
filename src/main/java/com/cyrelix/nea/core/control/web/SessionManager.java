/*
 * Contract for tracking login sessions by session key: registering and unregistering them, looking
 * them up, checking whether they are valid, and notifying listeners.
 */
package com.cyrelix.nea.core.control.web;

import java.util.Collection;

public interface SessionManager {
	public void addSessionListener(SessionListener listener);
	public void removeSessionListener(SessionListener listener);
	public Collection getLoginSessions();
	public SessionInfo getSession(String sessionkey);
	public void unregister(String sessionkey);
	/**
	 * The sessionkey passed here is the key later used by getSession, unregister and isValid.
	 */
	public void register(int loginPort,String sessionkey, String sessionid,
			long lastAccessTime, String userIp, UserWebImpl UserWeb);
	public boolean isValid(String sessionkey);
}
