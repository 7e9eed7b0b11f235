/*
 * Records a session's owner, id, start time and length in whole minutes as a loggable event. The
 * HttpSession constructor derives all of these from a live session at the moment it is called. The
 * field constructor and the setters let stored values be put back.
 */
package com.cyrelix.nea.core.event;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionEvent implements LoggableEvent {
	private static Logger logger = LoggerFactory.getLogger(SessionEvent.class);
	private int userId;
	private int mbrId;
	private String sessionId;
	private int duration;
	private long timeIn;

	public SessionEvent() {

	}

	/**
	 * Uses the same actor lookup as ClickEvent: on any failure the error is logged and userId and
	 * mbrId stay 0.
	 */
	public SessionEvent(HttpSession session) {
		try {
			UserWebImpl userWeb = (UserWebImpl) WebUtils.getSessionContextManager(session)
					.getActor("nea.web.authorization");
			userId = userWeb.getUserId();
			mbrId = userWeb.getMemberId();
		} catch (Throwable t) {
			logger.error("Fail to load userweb from request:", t);
		}
		sessionId = session.getId();
		timeIn = session.getCreationTime();
		// Gives the minutes elapsed since creation, cut toward zero by the int cast. A session
		// created 90,000 ms ago gives 1.5, which is stored as 1.
		duration = (int) ((System.currentTimeMillis() - timeIn) / (1000.0 * 60));
	}

	public SessionEvent(int userId, int mbrId, String sessionId, long timeIn, int duration) {
		this.userId = userId;
		this.mbrId = mbrId;
		this.sessionId = sessionId;
		this.timeIn = timeIn;
		this.duration = duration;
	}

	@Override
	public int getType() {
		return LoggableEvent.TYPE_SESSION;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getMbrId() {
		return mbrId;
	}

	public void setMbrId(int mbrId) {
		this.mbrId = mbrId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getTimeIn() {
		return timeIn;
	}

	public void setTimeIn(long timeIn) {
		this.timeIn= timeIn;
	}
}
