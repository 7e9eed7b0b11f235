/*
 * Static helpers for token-based login. They find the token on a request, call a remote user
 * center over HTTP to check a token or log it out, delete a token's Redis keys, convert session
 * values to and from UTF-8 JSON, and set or expire cookies. Tokens built by createToken carry the
 * PT- prefix, and every other non-null token is treated as issued by the user center, which
 * decides whether logout calls it. Values that cannot be serialized go through cacheLocalValue and
 * getLocalCachedValues to SessionValueCacheManager.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.control.web.filter.dto.HttpUtils;
import com.cyrelix.nea.core.control.web.filter.dto.ResponseMsg;
import com.cyrelix.nea.core.control.web.filter.dto.UserCenterLogin;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.CookieKeys;
import com.cyrelix.nea.core.util.HttpComponentsUtil;
import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

import redis.clients.jedis.Jedis;

public class SessionUtils {
	private static Logger logger = LoggerFactory.getLogger(SessionUtils.class);
	/**
	 * Marks locally created tokens; isFromUserCenter treats any non-null token without it as
	 * remote.
	 */
	public static final String LOCAL_TOKEN_PREFIX = "PT-";

	/**
	 * 获取客户端访问地址
	 * @param request
	 * @return
	 */
	public static String getClientAddress(HttpServletRequest request){
		return HttpComponentsUtil.getClientAddress(request);
	}
	
	/**
	 * 获取访问的token
	 */
	public static String getSessionKey(HttpServletRequest request){
		// Sources are tried in order and the first non-blank one wins: request attribute token,
		// headers Token, token and TOKEN, parameters token and Token, then cookies SSOTOKEN and
		// sso-token; the result may still be null or blank.
		String sessionkey = (String) request.getAttribute("token");
		if (StringUtils.isBlank(sessionkey))
			sessionkey = request.getHeader("Token");
		if (StringUtils.isBlank(sessionkey))
			sessionkey = request.getHeader("token");
		if (StringUtils.isBlank(sessionkey))
			sessionkey = request.getHeader("TOKEN");
		if (StringUtils.isBlank(sessionkey))
			sessionkey = request.getParameter("token");
		if (StringUtils.isBlank(sessionkey))
			sessionkey = request.getParameter("Token");
		if (StringUtils.isBlank(sessionkey)) {
			Cookie cookie = CookieKeys.getCookieObj(request,"SSOTOKEN");
			if (cookie != null) {
				sessionkey = cookie.getValue();
			}
			if (StringUtils.isBlank(sessionkey)) {
				cookie = CookieKeys.getCookieObj(request,"sso-token");
				if (cookie != null)
					sessionkey = cookie.getValue();
			}
		}
		return sessionkey;
	}
	
	public static String getUserCenterTokenURL(HttpServletRequest request) {
		// The configured value comes first, then the usercenter_check_token entry; a lookup error
		// is only logged, so a still-empty URL ends in the exception below.
		String tokenUrl = ConfigValues.USERCENTER_TOKEN_URL;
		if(Validator.isNull(tokenUrl)){
			try{
				tokenUrl = AdSqlUtils.getADSQL("usercenter_check_token",false);
			}catch(Exception e){
				logger.error(e.getMessage(),e);
			}
		}
		if (Validator.isNull(tokenUrl))  {
			throw new NDSRuntimeException("请维护系统变量ad_param#usercenter.token.url， 如/transfer-web/user/token");
		}
		
		// A relative path is made absolute from the current request: scheme, server name and port
		// are put in front, so port 8080 adds ":8080" before the path, and a port of zero or less
		// adds nothing.
		if(tokenUrl.startsWith("/")){
			if(request==null){
				throw new NDSRuntimeException("内部错误：用户中心地址为短地址模式，且request变量为空");
			}
			
			int port = request.getServerPort();
			String portStr = (port<=0?"":":"+port);
			tokenUrl = request.getScheme() +"://"+ request.getServerName() + portStr + tokenUrl;
		}
		return tokenUrl;
	}
	
	public static long clearRedisTokenSession(String token){
		try (Jedis jedis = WebUtils.getJedis()){
			// Deletes every key matching portal:token:<token>:* and returns the count from
			// RedisUtils; try-with-resources closes the connection.
			return RedisUtils.delKeyPattern("portal:token:"+token+":*", jedis);
		}
	}

	/**
	 * 判断当前用户是否来自用户中心的用户
	 * @param token
	 * @return
	 */
	public static boolean isFromUserCenter(String token) {
		// A null token counts as not from the user center.
		if(token == null)
			return false;
		return !token.startsWith(LOCAL_TOKEN_PREFIX);
	}

	/**
	 * 登出用户中心
	 * @param token
	 * @param request
	 */
	public static JSONObject logoutUserCenter(String token, HttpServletRequest request) {
		// Sends a GET to the token URL with token and action=logout parameters and returns the
		// parsed JSON reply as received.
		Map<String, String> map = new HashMap();
		map.put("token", token);
		map.put("action", "logout");
		String checkTokenUrl = null;
		checkTokenUrl = getUserCenterTokenURL(request);
		String url = HttpUtils.buildGetParam(checkTokenUrl, map);
		JSONObject result = HttpUtils.sendGet(url);
		return result;
	}

	/**
	 * 登出AgileControl
	 * @param request
	 * @param response
	 */
	public static void logout(HttpServletRequest request, HttpServletResponse response) {
		int port = request.getServerPort();

		HttpSession session = request.getSession();

		String domain = CookieKeys.getDomain(request);
		// Cookie names include the server port, so logins on different ports of one host use
		// separate cookies.
		Cookie passwordCookie = new Cookie("NEAPASSWORD"+port, "");
		if (Validator.isNotNull(domain)) {
			passwordCookie.setDomain(domain);
		}

		//总是删除密码cookie
		passwordCookie.setMaxAge(0);
		passwordCookie.setPath("/");
		CookieKeys.addCookie(request, response, passwordCookie);

		Cookie tokenCookie = new Cookie("token"+port,"");
		//总是删除token cookie
		tokenCookie.setMaxAge(0);
		tokenCookie.setPath("/");
		CookieKeys.addCookie(request, response, tokenCookie);
		
		// The HTTP session id serves as the token here, not the value getSessionKey would find.
		String token = request.getSession().getId();
		
		SessionUtils.removeTokenCookie(request,response);

		// A request marked usercenter=true came from the user center itself, so the user center is
		// not called back.
		boolean isRequestFromUserCenter = Tools.getBoolean(request.getParameter("usercenter"),false);
		if(!isRequestFromUserCenter && isFromUserCenter(token)){
			logoutUserCenter(token,request);
		}

		// A failure to invalidate is logged and not rethrown.
		try {
			session.invalidate();
		} catch (Exception e) {
			logger.error("Fail to invalidate session:"+token,e);
			return;
		}
		return;
	}

	/**
	 * 在用户中心校验这个用户
	 * @param token
	 * @param request
	 * @return
	 */
	public static UserCenterLogin getUserCenterLoginInfo(String token, HttpServletRequest request) {
		Map<String, String> map = new HashMap();
		map.put("token", token);
		String checkTokenUrl = getUserCenterTokenURL(request);
		
		String url = HttpUtils.buildGetParam(checkTokenUrl, map);
		ResponseMsg<UserCenterLogin> respMsg = null;
		// Up to three attempts; after each failed one, including the last, the thread sleeps i
		// seconds (1, 2, then 3), so a total failure takes about 6 s plus request time. A parsed
		// reply breaks out before sleeping.
		for(int i=1;i<=3;i++){
			try{
				String resp = null;
				JSONObject result = HttpUtils.sendGet(url);
				if(result!=null)
					resp=result.toString();
				respMsg = getRespMsg(resp);
				if(respMsg!=null)
					break;
				logger.error("远程校验Token失败:{}",token);
			}catch(Exception e){
				logger.error("远程校验Token失败:{}"+token+",msg:"+e.getMessage(),e);
			}
			try{
				Thread.sleep(i*1000);
			}catch(InterruptedException e){
				logger.error("Fail to sleep:"+e.getLocalizedMessage());
			}
		}
		// Null is returned when no reply could be parsed, when the code is not OK, or when the
		// body is missing.
		if (respMsg == null) {
			logger.error("远程校验Token失败：{}", token);
			return null;
		}
		if (!respMsg.isOk()) {
			logger.error("远程校验Token失败:{},code:{},msg:{}", token,
					respMsg.getCode(), respMsg.getMsg());
			return null;
		}
		if (respMsg.getBody() == null) {
			logger.error("远程校验Token失败：{}", token);
			return null;
		}

		return respMsg.getBody();
	}

	/**
	 * code and msg are read with getString, which throws JSONException when they are missing; that
	 * exception is logged and gives null, and a null input also gives null. body is optional.
	 */
	public static ResponseMsg<UserCenterLogin> getRespMsg(String resp) {
		if(resp == null)
			return null;
		try {
			JSONObject jsonObject = new JSONObject(resp);
			ResponseMsg<UserCenterLogin> msg = new ResponseMsg<UserCenterLogin>();
			msg.setCode(jsonObject.getString("code"));
			msg.setMsg(jsonObject.getString("msg"));
			JSONObject jsonObject2 = jsonObject.optJSONObject("body");
			if(jsonObject2 != null){
				UserCenterLogin login = UserCenterLogin.convert(jsonObject2);
				msg.setBody(login);
			}
			return msg;
		} catch (JSONException e) {
			logger.error("Fail to read as json:"+resp,e);
			return null;
		}
	}

	public static String createToken() throws Exception {
			// Result shape: PT- followed by 32 upper-case hex digits from a random UUID with its
			// dashes removed.
			return LOCAL_TOKEN_PREFIX+UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public static <T> T deserialize(byte[] objectData, Class<T> tClass) throws IOException {
	    if (objectData == null) {
	        return null;
	    }
	    StopWatch watch = new StopWatch("deserialize");
	    watch.start("json");
	    // Expects the UTF-8 JSON text written by serialize; null input returns null before this
	    // point.
	    T ret = JsonUtil.readValue(new String(objectData,"UTF-8"), tClass);
        watch.stop();
        return ret;
	}
	
    public static byte[] serialize(Serializable value) throws IOException {
    		// Values are stored as JSON text, not by Java serialization, so Serializable only
    		// decides which values go to Redis.
    		return JsonUtil.writeValueAsString(value).getBytes("UTF-8"); 
    }
    
    /**
     * Delegates to the singleton, which throws NDSRuntimeException when local caching is disabled.
     */
    public static void cacheLocalValue(String token, String schema, String key, Object value) {
    		SessionValueCacheManager manager = SessionValueCacheManager.getInstance();
    		manager.addValue(token, schema, key, value);
    }
    
    /**
     * Returns a read-only view, or null when nothing is cached for that token and schema.
     */
    public static Map<String, Object> getLocalCachedValues(String token, String schema) {
    		SessionValueCacheManager manager = SessionValueCacheManager.getInstance();
    		return manager.getTokenValues(token, schema);
    }
    
	public static String getLocalTokenCookieName(HttpServletRequest request) {
		int port = request.getServerPort();
		// Example: port 8080 gives the name PTOKEN8080.
		String cookieName = "PTOKEN"+port;
		return cookieName;
	}
	
	//存入包含token的cookie
	public static void saveTokenCookie(String token, HttpServletRequest request, HttpServletResponse response, int intervalInSeconds) {
		Cookie cookie = new Cookie(SessionUtils.getLocalTokenCookieName(request), token);
		CookieKeys.addCookie(request, response, cookie, false, intervalInSeconds);
	}
	
	//清理包含token的cookie
	public static void removeTokenCookie(HttpServletRequest request, HttpServletResponse response) {
        String name = SessionUtils.getLocalTokenCookieName(request);
		Cookie[] cks = request.getCookies();
		if(cks != null){
			for (int i = 0; i < cks.length; i++) {
				// Only the first cookie with that name is handled; it is sent back with max age
				// zero, path / and an empty value so the browser drops it.
				if (cks[i].getName().equals(name)) {
					cks[i].setMaxAge(0);
					cks[i].setPath("/");
					cks[i].setValue("");
					response.addCookie(cks[i]);
					logger.debug("removed cookie "+name);
					break;
				}
			}
		}
	}
}
