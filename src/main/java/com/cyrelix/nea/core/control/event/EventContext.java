package com.cyrelix.nea.core.control.event;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.security.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface  EventContext {
	/**
	 * Request attribute set by forwardToString before forwarding.
	 */
	public final static String ATTRIBUTE_NEA = "com.cyrelix.nea";
	
	public boolean isWeb();
	public HttpSession getSession();
	public ProgressListener getProgressListener();
	
	/**
	 * Returns the current session associated with this request, or if the request does not have a session and create is true, creates one.
	 * @param create
	 * @return
	 */
	public HttpSession getSession(boolean create);
	public QuerySession getQuerySession() throws QueryException;
	public HttpServletRequest getHttpServletRequest();
	public HttpServletResponse getHttpServletResponse();
	/**
	 * Renders the resource at url into a string. Web contexts forward inside the container; other
	 * contexts fetch it from the configured server URL.
	 */
	public String forwardToString(String url) throws ServletException, IOException;
	/**
	 * With create false no connection is opened and the result may be null.
	 */
	public Connection getConnection(boolean create)  throws QueryException;
	/**
	 * Closes only a connection the context opened itself.
	 */
	public void closeConnection() throws SQLException;
	public UserWebImpl getUserWeb();
	public User getUser() throws QueryException;
	public Locale getLocale();
	
	/**
	 * mark that the current event changes data.
	 */
	public void markUserTransactionStart();
	public boolean isInUserTransaction();
	
	/**
	 * Closes any owned connection and drops request, response and connection references.
	 */
	public void destroy();
}
