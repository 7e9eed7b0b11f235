/*
 * Captures one click on a record, named by table id and record id, along with who clicked, the
 * session, the remote address, and client and OS labels taken from the User-Agent header. The
 * three constructors differ only in where the user and member ids come from: the session's
 * authorization actor, explicit arguments, or explicit arguments with no request at all. Each
 * constructor ends by running parseUserAgent, which fills client and osType.
 */
package com.cyrelix.nea.core.event;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.UserAgentTools;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickEvent implements LoggableEvent {
	private static Logger logger = LoggerFactory.getLogger(ClickEvent.class);
	private int tableId;
	private int recordId;
	private String client;
	private String osType;
	private String ipAddr;
	private int userId;
	private int mbrId;
	private String sessionId;

	@Override
	public int getType() {
		return LoggableEvent.TYPE_CLICK;
	}

	public ClickEvent() {

	}

	/**
	 * Any failure reading the session actor, including a missing actor or one of another type, is
	 * only logged. userId and mbrId then stay 0, and the rest of the event is still recorded.
	 */
	public ClickEvent(int tableId, int recordId, HttpServletRequest request) {
		this.tableId = tableId;
		this.recordId = recordId;
		try {
			UserWebImpl userWeb = (UserWebImpl) WebUtils.getSessionContextManager(request.getSession())
					.getActor("nea.web.authorization");
			userId = userWeb.getUserId();
			mbrId = userWeb.getMemberId();
		} catch (Throwable t) {
			logger.error("Fail to load userweb from request:", t);
		}
		// request.getSession() creates a session if none exists, so a session id is always
		// available here.
		sessionId = request.getSession().getId();
		ipAddr = request.getRemoteAddr();
		parseUserAgent(request.getHeader("User-Agent"));
	}

	public ClickEvent(int tableId, int recordId, int userId, int mbrId, HttpServletRequest request) {
		this.tableId = tableId;
		this.recordId = recordId;
		this.userId = userId;
		this.mbrId = mbrId;
		sessionId = request.getSession().getId();
		ipAddr = request.getRemoteAddr();
		parseUserAgent(request.getHeader("User-Agent"));
	}

	/**
	 * Needs no servlet request, so an event can be rebuilt from stored values.
	 */
	public ClickEvent(int tableId, int recordId, int userId, int mbrId, String sessionId, String ipAddr,
	                  String userAgent) {
		this.tableId = tableId;
		this.recordId = recordId;
		this.userId = userId;
		this.mbrId = mbrId;
		this.sessionId = sessionId;
		this.ipAddr = ipAddr;
		parseUserAgent(userAgent);
	}

	public int getTableId() {
		return tableId;
	}

	public void setTableId(int tableId) {
		this.tableId = tableId;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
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

	/**
	 * Keeps element 2 of each UserAgentTools result. A null result leaves client or osType as it
	 * was.
	 */
	public void parseUserAgent(String userAgent) {
		String[] bw = UserAgentTools.getBrowser(userAgent);
		if (bw != null) {
			this.client = bw[2];
		}

		bw = UserAgentTools.getOS(userAgent);
		if (bw != null) {
			this.osType = bw[2];
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
