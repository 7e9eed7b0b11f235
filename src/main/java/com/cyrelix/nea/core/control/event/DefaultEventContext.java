/*
 * Carries the state that one event needs while it runs. It is built either for a web request, from
 * the servlet request and response, or for a background job, from a User. Whether it counts as web
 * depends only on whether a request is held, so session, web user, query session, locale and
 * forwarding all branch on that. It also lends out a database connection, opening one lazily and
 * closing only connections it opened itself. destroy should be called at the end to release that
 * connection and drop the request references.
 */
package com.cyrelix.nea.core.control.event;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.servlet.SwallowingHttpServletResponse;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventContext implements EventContext {
	private static Logger logger = LoggerFactory.getLogger(DefaultEventContext.class);

	private Connection conn=null;
	private boolean isConnectionCreated = false;// true when the connection was created by this context

	private HttpServletRequest request;
	private HttpServletResponse response;
	private static int transactionTimeout = 30 * 60; //30 minutes
	private boolean isInUserTransaction=false;//only after calling markUserTransactionStart, it will change to true
	private ProgressListener plistener;
    private User user=null;
	public DefaultEventContext(User user) {
        this.user=user;
	}

	public ProgressListener getProgressListener(){
		return plistener;
	}

	/**
	 * The copy keeps the same user, request, response, listener and transaction flag. With
	 * withConnection true it shares this connection and its owner flag. With false it holds no
	 * connection and opens its own on getConnection(true).
	 */
	public DefaultEventContext copy(boolean withConnection){
		DefaultEventContext cc = new DefaultEventContext(this.user);
		cc.isInUserTransaction=this.isInUserTransaction;
		cc.plistener=this.plistener;
		cc.request=this.request;
		cc.response=this.response;
		if(withConnection){
			cc.isConnectionCreated=this.isConnectionCreated;
			cc.conn=this.conn;
		}
		else{
			cc.isConnectionCreated=false;
			cc.conn=null;
		}
		return cc;
	}


	public void setProgressListener(ProgressListener pl){
		this.plistener=pl;
	}
	/**
	 * constructor for a web request
	 * @param request
	 * @param response
	 */
	public DefaultEventContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	@Override
	public boolean isWeb(){
		// After destroy the request is null, so from then on the context behaves as non-web.
		return request!=null;
	}
	@Override
	public HttpSession getSession(){
		if(!isWeb())return null;
		return request.getSession();
	}

	@Override
	public HttpSession getSession(boolean create){
		if(!isWeb())return null;
		return request.getSession(create);
	}

	public HttpServletRequest getHttpServletRequest(){
		if(!isWeb())return null;
		return request;
	}

	public HttpServletResponse getHttpServletResponse(){
		if(!isWeb())return null;
		return response;
	}

	@Override
	public UserWebImpl getUserWeb(){
		if(!isWeb())return null;
		// The session is created if absent, and the authorization actor stored in it supplies the
		// web user.
		return (UserWebImpl)WebUtils.getSessionContextManager(getSession(true)).getActor("nea.web.authorization");
	}

	@Override
	public QuerySession getQuerySession() throws QueryException {
		QuerySession qs=null;
		if(isWeb()){
			// Web events reuse the query session held by the session's authorization actor.
			// Non-web events get a new one built from the user on every call.
			qs = ((UserWebImpl)WebUtils.getSessionContextManager(getSession(true)).getActor("nea.web.authorization")).getSession();
		}
		else{
			User user = getUser();
			if(user==null){
				throw new QueryException("User not found in event context");
			}
			qs = QueryUtils.createQuerySession(user);
		}
		return qs;
	}

	@Override
	public User getUser() throws QueryException {
		// The user is looked up once from the web session and then cached. A context built with a
		// non-null User never reaches this lookup.
		if(user==null){
			user =getUserWeb().getUser();
		}
		return user;
	}

	@Override
	public Locale getLocale(){
		if(!isWeb()){
			// Any failure to read the user's locale, including a missing user, falls back to the
			// system default locale.
			try{
				return getUser().getLocale();
			}
			catch(Throwable tx){
				return TableManager.getDefaultSysLocale();
			}
		}
		return getUserWeb().getLocale();
	}

	@Override
	public String forwardToString(String url) throws ServletException, IOException{
		String content;
		if(!isWeb()){
			// outside of a web request, we fetch data from server and then process here.
			String serverRoot = WebUtils.getProperty("server.url", true);
			// Outside a request the page is fetched over HTTP from the configured server.url. Its
			// lines are joined without their line breaks.
			URL urlObj = new URL(serverRoot + url);
			URLConnection connection = urlObj.openConnection();
			BufferedReader in = new BufferedReader(
			    new InputStreamReader(
			    connection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String current;
			while ((current = in.readLine()) != null) {
				sb.append(current);
			}
			in.close();
			content = sb.toString();
		}
		else{

			StringWriter sout = new StringWriter();
			StringBuffer buffer = sout.getBuffer();

			HttpServletResponse realResponse = getHttpServletResponse();
			// The wrapper writes the forwarded output into sout instead of the client response,
			// keeping the real response's character encoding, so the rendered page can be read
			// back as a string.
			HttpServletResponse fakeResponse = new SwallowingHttpServletResponse(realResponse, sout, realResponse.getCharacterEncoding());

			HttpServletRequest realRequest = getHttpServletRequest();
			// ATTRIBUTE_NEA is set on the real request before forwarding, so the forwarded target
			// can see it.
			realRequest.setAttribute(ATTRIBUTE_NEA, Boolean.TRUE);

			WebUtils.getServletContext().getRequestDispatcher(url).forward(realRequest, fakeResponse);
			content = buffer.toString();

		}
		return content;
	}

	public void setConnection(Connection conn){
		// Rejected once this context has opened its own connection. A connection set here is not
		// marked as owned, so closeConnection leaves it open.
		if(isConnectionCreated){
			throw new NDSRuntimeException("connection already created");
		}
		this.conn=conn;
	}

	@Override
	public Connection getConnection(boolean create)  throws QueryException{
		try{
			// When create is true, a null or closed connection is replaced with a new one. With
			// create false the current value, possibly null, is returned.
			if(create && ( conn==null || conn.isClosed())){
				conn = QueryEngine.getInstance().getConnection();
				isConnectionCreated=true;
				logger.debug("create connection "+conn.hashCode());
			}
			return conn;
		}
		catch(SQLException ex){
			throw new QueryException("Fail to get connection",ex);
		}
	}

	@Override
	public void closeConnection() throws SQLException{
		// Only connections opened by getConnection(true) are closed here.
		if( isConnectionCreated && !conn.isClosed()){
			conn.close();
			logger.debug("close connection "+conn.hashCode());
		}
	}

	@Override
	public void markUserTransactionStart(){
		this.isInUserTransaction=true;
	}

	@Override
	public boolean isInUserTransaction(){
		return isInUserTransaction;
	}

	@Override
	public void destroy(){
		// Close errors are ignored, so destroy still clears the references.
		try{
			closeConnection();
		}
		catch(Throwable e){

		}
		request=null;
		response=null;
		conn=null;
	}

	public Connection getConnection(){
		return this.conn;
	}



}
