/*
 * Builds or restores a per-request portal session keyed by a token, backed by three Redis keys per
 * token: a serialized user object (usrobj), a string hash of session attributes (attr) and a hash
 * of serialized user properties per schema (usrprop). buildSession finds the token and tries Redis
 * first. If that fails and the user center reports a login, it loads the user from the database
 * and writes the rebuilt session back. createSession and saveRedisLogin build a fresh session for
 * a known user and store it. Request, response, token, user object and attribute map are shared
 * instance state, so initSessionAttributes must run before saveToRedis or the attribute getters.
 */
package com.cyrelix.nea.core.control.web;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.manager.UserManager;

import com.cyrelix.nea.core.control.web.filter.CustomerHttpSessionFilter;
import com.cyrelix.nea.core.control.web.filter.dto.UserCenterLogin;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.util.CookieKeys;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;
import com.cyrelix.ucenter.manager.ConfigManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class PortalHttpSessionHelper {

	private static Logger logger = LoggerFactory.getLogger( PortalHttpSessionHelper.class);
	
	private HttpServletRequest request;
	private HttpServletResponse response;
	private UserWebImpl userWeb;
	private Map<String, String> sessionAttributes;
	
	private String token;
	/**
	 * Stays null until buildSession passes its token check; isNew() treats null as new, so an
	 * instance that never built a session reports true.
	 */
	private Boolean isNew;
	/**
	 * Set only by reviseUserInfo; loadFromRedis applies it to the cached user, so it has effect
	 * only if reviseUserInfo ran before buildSession.
	 */
	private Locale userCenterLocale;
	
	public PortalHttpSessionHelper(){
		
	}
	
	public PortalHttpSessionHelper(String token, HttpServletRequest request, HttpServletResponse response){
		this.token=token;
		this.request=request;
		this.response=response;
	}
	
	public PortalHttpSessionHelper(HttpServletRequest request, HttpServletResponse response){
		
		this.request=request;
		this.response=response;
		
	}
	
	public boolean isNew(){
		return isNew==null ? true : isNew;
	}
	
	/**
	 * Keeps the caller's token and writes no cookie, unlike createSession; the user id is looked
	 * up by name and id 1 is skipped, so nothing is stored for that user.
	 */
	public void saveRedisLogin(String userName,String token,String hostIP) throws Exception{
		this.token = token;
		QueryEngine engine = QueryEngine.getInstance();
		int userId = engine.doQueryInt("select id from users where name=?",new Object[]{userName});
		if(userId != 1 ){//非管理用户，尝试加载并登录
		    loadFromDB(userId, hostIP); 
	        initSessionAttributes();
	        Jedis jedis = WebUtils.getJedis();
	        try{
		        saveToRedis(jedis);
	        }finally{
	        	jedis.close();
	        }
		}
	}
	
	/**
	 * A new token is generated on every call. Id 1 gets an in-memory user holding only token and
	 * host IP, with no database load, Redis write or cookie.
	 */
	public void createSession(int userId) throws Exception {
		token = SessionUtils.createToken();
		if(userId != 1 ){//非管理用户，尝试加载并登录
		    String hostIP = SessionUtils.getClientAddress(request);
			if( !loadFromDB(userId, hostIP)){
				throw new NDSException("User not found in db(id="+userId+")");
			}
	        initSessionAttributes();
	        Jedis jedis = WebUtils.getJedis();
	        try{
		        saveToRedis(jedis);
		        
	        }finally{
	        	jedis.close();
	        }
	        // The cookie lifetime comes from configuration, matching the maxInterval just written
	        // into the session attributes and used as the Redis TTL.
	        SessionUtils.saveTokenCookie(  token,  request,  response, getDefaultMaxInterval());
	        
		} else { //管理用户或网页缓存
			this.userWeb = new UserWebImpl();
			this.userWeb.setSessionAttr(token, SessionUtils.getClientAddress(request));
			this.initSessionAttributes();
		}

	}
	
	public HttpServletRequest getHttpServletRequest(){
		return this.request;
	}
	
	/**
	 * Resolves the token lazily through findToken; it can still return null when the request
	 * carries none.
	 */
	public String getToken() {
		if( token==null ) this.findToken();
		return token;
	}
	
	/**
	 * A non-empty SCHEMA header wins; otherwise the schema request parameter is returned, which
	 * may be null or empty.
	 */
	public String getSchema(){
		String schema = request.getHeader("SCHEMA");
		return  (null!=schema && !schema.equals("")) ? schema :  request.getParameter("schema"); 
	}
	
	public UserWebImpl getUserWeb(){
		return this.userWeb;
	}
	
	public Map<String,String> getSessionAttributes(){
		return this.sessionAttributes;
	}
	
	/**
	 * get attributes from redis 
	 */
	public List<String> fastGetAttrs(String... fields){
		Jedis jedis = WebUtils.getJedis();
		try{
			return jedis.hmget("portal:token:"+token+":attr", fields);
		}finally{
			jedis.close();
		}
	}
	
	/**
	 * The attr hash carries an expiry set by saveToRedis, so its absence means the session
	 * expired; then nothing is changed and false is returned.
	 */
	private boolean loadFromRedis(Jedis jedis) throws Exception{
		if( jedis.exists("portal:token:" + token + ":attr")){ //use sessionAttr to test if token expired
			List<Object> rets=null;
			Pipeline pipe = jedis.pipelined();
			// Both reads go in one pipeline; syncAndReturnAll keeps command order, so index 0 is
			// the user bytes and index 1 the attribute map.
			pipe.get(("portal:token:" + token + ":usrobj").getBytes("UTF-8"));
			pipe.hgetAll("portal:token:" + token + ":attr");
			rets = pipe.syncAndReturnAll();
			UserWebImpl user = SessionUtils.deserialize((byte[])rets.get(0) , UserWebImpl.class);
			String schema = user.getDataSource();
			String headerSchema = getSchema();
			// A schema from the request overrides the user's data source and selects which usrprop
			// hash is read.
			if (headerSchema != null) {
				schema = headerSchema;
			}
			Map<byte[],byte[]> props = jedis.hgetAll(("portal:token:" + token + ":usrprop:"+schema).getBytes("UTF-8"));
			Map<Object,Object> kvs = new HashMap();
			for(byte[] key: props.keySet()){
			    Object k = new String(key, "UTF-8");
			    Object v = SessionUtils.deserialize( props.get(key) , Object.class);
			    kvs.put(k, v);
			}
            // Locally cached values are merged last, so they win over Redis values with the same
            // key.
            Map<String,Object> localKvs = SessionUtils.getLocalCachedValues(token, schema);
            if (localKvs != null)
				kvs.putAll(localKvs);
			user.reviseFromRedis(kvs);
			Map<String,String> sessionAttrs = (Map<String,String>)rets.get(1);
			
            //如果user的locale与用户中心的locale不同，以用户中心的locale为准
			if (userCenterLocale != null && !user.getLocale().equals(userCenterLocale)) {
				user.setLocale(userCenterLocale);
		    }
			userWeb = user;
			sessionAttributes = sessionAttrs;
			return true;
		}
		return false;
    }
	
    /**
     * 构建缓存用户信息
     *        -verifyToken: 是否已有有效用户
     *        -proxy: 过滤器中的用户与当前用户不同时替换为该用户并返回true
     */
	public Map<String, Boolean> buildProxyObject() throws IOException {
		// When the filter supplies a user, userWeb must already be set, because its id is compared
		// directly.
		Map<String, Boolean> map = new HashMap<String, Boolean>();

		UserWebImpl uw = CustomerHttpSessionFilter.getUserWeb();
		if (null != uw) {
			map.put("verifyToken", true);
			int userId = uw.getUserId();
			if (userId != userWeb.getUserId()) {
				userWeb = uw;
				initSessionAttributes();
				map.put("proxy", true);
			} else {
				map.put("proxy", false);
			}
		} else {
			map.put("proxy", false);
			// 用户中心SSO登录
			map.put("verifyToken", buildSession());
		}
		return map;
	}

	/**
	 * Returns true when a user ends up set, whether from Redis, the database or an earlier call.
	 * Redis errors are logged and treated as a miss.
	 */
	public boolean buildSession() throws IOException {
		findToken();// find token from request or cookie

		// if token empty then
		if (Validator.isNull(token)) {
			// Returns before isNew is assigned, so isNew() still reports true.
			return false;
		}

		Jedis jedis = WebUtils.getJedis();
		try {
			boolean redisSessionValid =  false;
			try {
				redisSessionValid = loadFromRedis( jedis);
			}
			catch(Throwable ex) {
				logger.error("Fail to load redis session from token:"+token+", will fall back to db to reconstruct",ex);
			}
			if (!redisSessionValid) {
				UserLoginInfo userLoginInfo = UserManager.getUserLoginInfo();
				if (userLoginInfo != null) {
					if( Validator.isNotNull(userLoginInfo.getLoginInfo().getLanguage()) ) { //if userCenterLoign, from common-language, revise language
						try{
							QueryEngine engine = QueryEngine.getInstance();
							int langId = engine.doQueryInt("SELECT id FROM B_LANGUAGE bl WHERE bl.LOCALEKEY = ? " , new Object[]{userLoginInfo.getLoginInfo().getLanguage()});
							// A non-positive id skips the update; the users row is changed before
							// loadFromDB reads the user.
							if(langId > 0){
								engine.executeUpdate("update users set b_language_id = ?, language=? where id = ? ", new Object[]{langId,userLoginInfo.getLoginInfo().getLanguage(),userLoginInfo.getUserInfo().getId().intValue()});
							}
						}catch(Exception e){
							logger.error("sso登录语言更新失败："+e.getMessage(),e);
						}
					}

					String hostIP = SessionUtils.getClientAddress(request);
					boolean dbFound = loadFromDB( userLoginInfo.getUserInfo().getId().intValue(),  hostIP);
					if (dbFound )  {
						this.initSessionAttributes();
						this.saveToRedis(jedis);
					}
				}
			}
	    }finally {
	    	jedis.close();
	    }
		this.isNew = userWeb==null;
		return !isNew;
	}
	
	/**
	 * Writes all three keys in one pipeline with the same TTL taken from the session attributes.
	 * Properties that are not Serializable are logged and left out.
	 */
	private void saveToRedis(Jedis jedis) throws IOException{
		int maxInterval = getMaxInterval();
		Pipeline pipe = jedis.pipelined();
		pipe.setex( ("portal:token:" + token + ":usrobj").getBytes("UTF-8"), maxInterval, SessionUtils.serialize(this.userWeb));
		Map<byte[], byte[]> props = new HashMap();
		for( String name: this.userWeb.getPropertyNames()){
			Object obj = userWeb.getProperty(name);
			if(obj instanceof Serializable){
				props.put( name.getBytes("UTF-8"), SessionUtils.serialize((Serializable) obj) );
			}else{
				logger.warn("UserWebImpl userid="+userWeb.getUserId()+", has prop not serializable: name="+name+", obj class:"+(obj==null ? "null" : obj.getClass().getName()));
			}
		}
		
		// The property hash is keyed by the user's data source, while loadFromRedis may read it
		// under a request schema, so a differing schema reads a different hash.
		String key = "portal:token:" + token + ":usrprop:"+userWeb.getDataSource();
		pipe.hmset( key.getBytes("UTF-8"), props );
		pipe.expire( key,  maxInterval); //we use one-time setting to test if token expired
		
		key = "portal:token:" + token + ":attr";
		pipe.hmset( key, this.sessionAttributes );
		pipe.expire( key,  maxInterval); //we use one-time setting to test if token expired
		pipe.sync();
	}
	
	/**
	 * A missing attribute map, missing value or non-numeric value is caught and yields 0.
	 */
	public int getMaxInterval() {
		try {
			return  Integer.valueOf(this.sessionAttributes.get("maxInterval"));
		} catch (Exception ex) {
			logger.error("fail to read maxInterval", ex);
			return 0;
		}
	}
	
	public long getCreationTime() {
		try {
			return  Long.valueOf(this.sessionAttributes.get("creationTime"));
		} catch (Exception ex) {
			logger.error("fail to read creationTime", ex);
			return 0;
		}
	}
	
	public String getHostIP(){
		return this.sessionAttributes.get("hostIP");
	}
	
	public long getLastAccessedTime() {
		try {
			return  Long.valueOf(this.sessionAttributes.get("lastAccessedTime"));
		} catch (Exception ex) {
			logger.error("fail to read lastAccessedTime", ex);
			return 0;
		}
	}
	
	private int getDefaultMaxInterval(){
		// With no configured value the default is 86400 seconds, one day.
		int maxInterval = Tools.getInt(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400"), 0);
		return maxInterval;
	}
	
	/**
	 * Replaces the whole map; creation and last-access times are both set to now, and maxInterval
	 * is the configured default, not the remaining Redis TTL.
	 */
	private void initSessionAttributes() {
		sessionAttributes = new HashMap<String, String>();
		sessionAttributes.put("userId", String.valueOf(userWeb.getUserId()));
		sessionAttributes.put("userName", String.valueOf(userWeb.getUserName()));
		sessionAttributes.put("creationTime", String.valueOf(System.currentTimeMillis()));
		sessionAttributes.put("lastAccessedTime", String.valueOf(System.currentTimeMillis()));
		sessionAttributes.put("hostIP", userWeb.getHostIP());
		sessionAttributes.put("maxInterval", String.valueOf(this.getDefaultMaxInterval()));
	}
	
	/**
	 * An existing userWeb object keeps its identity: the freshly loaded user is copied into it and
	 * the attributes are reset. Any Throwable returns false.
	 */
	private boolean loadFromDB(int userId, String hostIP) {
		try {
			UserWebImpl user = new UserWebImpl();
			user.setSessionAttr(token, hostIP);
			user.init(userId);
			if (userWeb != null) {
				userWeb.copy(user);
				this.initSessionAttributes();
			} else {
				userWeb = user;
			}
			return true;
		}
		catch(Throwable tx) {
			logger.error("Fail to load user from db:"+userId, tx);
			return false;
		}
	}

	/**
	 * Errors from the user center lookup are logged and turned into null.
	 */
	private UserCenterLogin loadFromUserCenter() {
		try {
			return SessionUtils.getUserCenterLoginInfo(token, request);
		}
		catch(Throwable tx) {
			logger.error("Fail to read token from user center:"+token,tx);
			return null;
		}
	}
	
	/**
	 * An already set token is never overridden. Otherwise the sources are tried in order (TOKEN
	 * header, token parameter, SSOTOKEN cookie, local token cookie), and the first non-null value
	 * wins.
	 */
	private void findToken() {
		if( token!=null) return;
		
		
		token = request.getHeader("TOKEN");
		if( Validator.isNull(token) ) {
			token = request.getParameter("token");
		}
		
		if( Validator.isNull(token)) {
			Cookie cookie = CookieKeys.getCookieObj( request, "SSOTOKEN"); //用户中心登录的Cookie
			if( cookie!=null ) token=cookie.getValue();
		}else {
			logger.trace("findToken.getParameter.sessionkey="+token);
		}
		
		if( Validator.isNull(token)) {
			Cookie cookie = CookieKeys.getCookieObj( request, SessionUtils.getLocalTokenCookieName(request));
			if( cookie!=null ) {
				token=cookie.getValue();
				logger.trace("findToken.getCookieObj."+SessionUtils.getLocalTokenCookieName(request)+"="+token);
			}
		}else {
			logger.trace("findToken.getCookieObj.SSOTOKEN="+token);
		}
		
	}
	
	private void replaceToken(String newToken) {
		Jedis jedis = WebUtils.getJedis();
		try {
			if (jedis.exists("portal:token:" + newToken + ":usrobj")) {
				logger.debug("found new token exists in redis: {}, no more duplication needed", newToken);
				// The method returns from inside the try, so the cache manager and the cookie are
				// not updated in this case.
				token = newToken;
				return;
			}
			// Every key of the old token is renamed by substituting the token text, e.g.
			// portal:token:abc:attr becomes portal:token:xyz:attr. A key whose target already
			// exists stays under the old name.
			jedis.keys("portal:token:" + token + ":*").forEach(oldKey-> {
				String newKey = StringUtils.replace(oldKey, token, newToken);
				if (!jedis.exists(newKey))
					jedis.rename(oldKey, newKey);
			});
		}
		catch(Throwable tx) {
			logger.error("Fail to copy redis token "+token+" to "+newToken, tx);
		}
		finally {
			jedis.close();
		}
		// Reached after Redis errors too, since those are only logged; the cache and cookie switch
		// even if the rename failed.
		SessionValueCacheManager manager = SessionValueCacheManager.getInstance();
		manager.replaceToken(token, newToken);
		
		try {
			SessionUtils.saveTokenCookie( newToken, request, response, getDefaultMaxInterval());
		}
		catch(Throwable tx) {
			logger.error("Fail to replace token cookie from "+token+" to "+newToken,tx);
		}
		logger.debug("Replaced token from {} to {}",token, newToken);
		this.token = newToken;
	}

	/**
	 * Null login info leaves everything unchanged. Otherwise the token is switched when it
	 * differs, and the current token is returned.
	 */
	public String reviseUserInfo(UserLoginInfo userLoginInfo) {
		if( userLoginInfo==null ) {
			return token;
		}
		String newToken = userLoginInfo.getToken();
		if( !newToken.equals(token)) {
			replaceToken(newToken);
		}
		
		// Set on every non-null call, so the next loadFromRedis uses this language.
		userCenterLocale = Tools.getLocale(userLoginInfo.getLanguage());
		return token;
	}

}
