/*
 * Callback notified when a login session is registered or unregistered.
 */
package com.cyrelix.nea.core.control.web;

import java.util.EventListener;

public interface SessionListener extends EventListener{
	public void sessionRegistered(SessionInfo session);
	public void sessionUnRegistered(SessionInfo session);
}
