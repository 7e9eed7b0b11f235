/*
 * Wraps an incoming servlet request so that session lookups return a PortalHttpSession built from
 * a PortalHttpSessionHelper instead of the container's session. The first getSession call builds
 * the session through the helper, creating a new one when the token does not validate. Later calls
 * ask the helper whether the token still verifies and whether the session object must be rebuilt.
 * getRequestedSessionId reports the helper's token, and saveChangedState flushes the user's
 * pending session changes through the helper's user object.
 */
package com.cyrelix.nea.core.control.web.filter;

import com.cyrelix.nea.core.control.web.PortalHttpSession;
import com.cyrelix.nea.core.control.web.PortalHttpSessionHelper;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalHttpRequestWrapper extends HttpServletRequestWrapper {

	private static Logger logger = LoggerFactory.getLogger(PortalHttpRequestWrapper.class);

	/**
	 * The wrapped request
	 */
	protected final HttpServletRequest request;

	private PortalHttpSession session;

	private PortalHttpSessionHelper holder;

	/**
	 * Starts true, so the first buildProxyObject call after initSession replaces the session once;
	 * after that, a rebuild happens only when the helper reports proxy as true.
	 */
	private boolean buildFlag = true;
	

	public PortalHttpRequestWrapper(HttpServletRequest request, PortalHttpSessionHelper holder) {
		super(request);
		this.request = request;
		this.holder = holder;
	}

	/**
	 * Saves the user's pending session changes to Redis.
	 */
	public void saveChangedState() throws IOException {
		UserWebImpl userWeb = holder.getUserWeb();
		if (userWeb != null && userWeb.getSessionChangeState() != null) {
			userWeb.getSessionChangeState().saveChangesToRedis();
		}

	}

	private void initSession() throws Exception {
		
		// A false result means the token did not validate, so a new session is created before the
		// helper is wrapped.
		boolean isTokenValid = holder.buildSession();

		if(!isTokenValid){
			holder.createSession(1);
		}
		
		session = new PortalHttpSession(holder);

	}

	/**
	 * Return token id .
	 *
	 * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
	 */
	@Override
	public String getRequestedSessionId() {
		return holder.getToken();
		}

	/**
	 * Return the session associated with this Request, creating one if necessary.
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getSession()
	 */
	@Override
	public HttpSession getSession() {
		return getSession(true);
		}

	/**
	 *
	 * @see javax.servlet.http.HttpServletRequest#getSession(boolean)
	 */
	@Override
	public HttpSession getSession(boolean create) {
		try {
			// The first call initialises the session; every later call goes through
			// buildProxyObject, which may swap in a new session object.
			if (session == null) {
				initSession();
			}else{
				buildProxyObject();
			}
		} catch (Exception ex) {
			logger.error("fail to getsession", ex);
			// Checked failures are logged and rethrown unchecked, because this override cannot
			// declare Exception.
			throw new NDSRuntimeException(ex.getLocalizedMessage(), ex);
		}

		return session;
	}
	
	public void  buildProxyObject() throws Exception{
		
		Map<String,Boolean> proxyMap  = holder.buildProxyObject();
		
		Boolean isTokenValid = proxyMap.get("verifyToken");
		
		if(!isTokenValid){
			holder.createSession(1);
		}
		
		Boolean buildProxyFlag = proxyMap.get("proxy");
		
		if(buildFlag||buildProxyFlag){
			buildFlag = false;
			session = new PortalHttpSession(holder);
		}
	}

}
