package com.cyrelix.nea.core.control.web;

import com.cyrelix.config.ResourcesConstant;
import com.cyrelix.nea.core.struts.DatabaseMessageResourcesManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;
import com.cyrelix.ucenter.service.impl.UCenterServerBaseServiceImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Web 层的公共方法：Redis 连接、Servlet/Session 上下文、配置项、登录 token 等
 */
public class WebUtils {
	private static Logger logger = LoggerFactory.getLogger(WebUtils.class);

	/**
	 * session attribute of the SessionContextManager (see PortalHttpSession)
	 */
	public static final String SESSION_CONTEXT_MANAGER = "nea.web.sesonctxmgr";

	private static final String SYSTEM_KEY = "portal:systemkey";

	/**
	 * volatile for the double-checked lock, so other threads see the pool only once it is fully
	 * built.
	 */
	private static volatile JedisPool jedisPool;

	private static volatile String systemKey;

	/**
	 * 从连接池获取Jedis，使用后需要close归还连接池
	 * 连接参数取自 spring.redis.host/port/password/database/timeout
	 */
	public static Jedis getJedis() {
		if (jedisPool == null) {
			synchronized (WebUtils.class) {
				if (jedisPool == null) {
					jedisPool = createJedisPool();
				}
			}
		}
		return jedisPool.getResource();
	}

	private static JedisPool createJedisPool() {
		Environment env = ResourcesConstant.environment;
		String host = "127.0.0.1";
		int port = Protocol.DEFAULT_PORT;
		String password = null;
		int database = Protocol.DEFAULT_DATABASE;
		int timeout = Protocol.DEFAULT_TIMEOUT;
		// Used when there is no Spring environment: local host, the default port and database, and
		// 64 connections.
		int maxTotal = 64;
		if (env != null) {
			host = env.getProperty("spring.redis.host", host);
			port = env.getProperty("spring.redis.port", Integer.class, port);
			password = env.getProperty("spring.redis.password");
			database = env.getProperty("spring.redis.database", Integer.class, database);
			// read as Boot reads it ("3000" in ms, "3000ms", "3s", ...)
			Duration t = env.getProperty("spring.redis.timeout", Duration.class);
			if (t != null) {
				// For example, "3s" or "3000" both give 3000 ms.
				timeout = (int) t.toMillis();
			}
			maxTotal = env.getProperty("spring.redis.jedis.pool.max-active", Integer.class, maxTotal);
		}
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(maxTotal);
		// Idle connections are capped at 16: max-active 8 gives 8, and 64 gives 16.
		config.setMaxIdle(Math.min(16, maxTotal));
		// Each borrowed connection is validated first, so a broken one is not handed out.
		config.setTestOnBorrow(true);
		logger.info("Create jedis pool of redis {}:{}, database {}", host, port, database);
		// A blank password is passed as null, meaning no password.
		return new JedisPool(config, host, port, timeout, Validator.isNull(password) ? null : password, database);
	}

	public static ServletContext getServletContext() {
		return ResourcesConstant.servletContext;
	}

	/**
	 * Actors of the application: nea.configs, nea.web.webController, nea.web.securityManager,
	 * nea.web.AttachmentManager, nea.io.plugincontroller
	 */
	public static ServletContextManager getServletContextManager() {
		return ServletContextManager.getInstance();
	}

	/**
	 * The SessionContextManager of the session; its actor "nea.web.authorization" is the UserWebImpl of
	 * the session. A session that has none (not a portal session) gets one holding a guest.
	 */
	public static SessionContextManager getSessionContextManager(HttpSession session) {
		SessionContextManager manager = (SessionContextManager) session.getAttribute(SESSION_CONTEXT_MANAGER);
		if (manager == null) {
			manager = new SessionContextManager();
			UserWebImpl guest = new UserWebImpl();
			// The guest's session id is the HTTP session id.
			guest.setSessionAttr(session.getId(), null);
			manager.setUserWebImpl(guest);
			session.setAttribute(SESSION_CONTEXT_MANAGER, manager);
		}
		return manager;
	}

	/**
	 * @return the user of the request's session
	 */
	public static UserWebImpl getUser(HttpServletRequest request) {
		// getSession() creates an HTTP session when the request has none, so a guest user is
		// always returned.
		return (UserWebImpl) getSessionContextManager(request.getSession()).getActor("nea.web.authorization");
	}

	/**
	 * @return value in nea.properties, else in ad_param; null when not set
	 */
	public static String getProperty(String name) {
		return ConfigValues.get(name);
	}

	/**
	 * @param required throw NDSRuntimeException when the property is not set
	 */
	public static String getProperty(String name, boolean required) {
		String value = getProperty(name);
		if (required && Validator.isNull(value)) {
			throw new NDSRuntimeException("Property " + name + " is not set");
		}
		return value;
	}

	public static String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return Validator.isNull(value) ? defaultValue : value;
	}

	/**
	 * @return the comma separated values of the property, trimmed; null when not set
	 */
	public static String[] getPropertyArray(String name) {
		String value = getProperty(name);
		if (Validator.isNull(value)) {
			return null;
		}
		List<String> list = new ArrayList<>();
		// Blank items are skipped: "a, ,b" gives [a, b], and "," gives an empty array rather than
		// null.
		for (String s : value.split(",")) {
			if (Validator.isNotNull(s.trim())) {
				list.add(s.trim());
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * 清除翻译缓存：redis 中的 portal:messages:* 和内存中的消息
	 */
	public static void clearTranslationCache() {
		try (Jedis jedis = getJedis()) {
			// The redis copies are deleted before the in-memory reload; a reload failure is only
			// logged.
			long cnt = RedisUtils.delKeyPattern("portal:messages:*", jedis);
			logger.debug("Removed {} translation keys from redis", cnt);
		}
		try {
			DatabaseMessageResourcesManager.getInstance().reload();
		} catch (Throwable t) {
			logger.warn("Fail to reload message resources: {}", t.getMessage());
		}
	}

	/**
	 * Login token of the user, for requests made on his behalf (param token or header TOKEN); the
	 * user centre makes it (password-less login)
	 */
	public static String createToken(String userName) {
		UCenterServerBaseServiceImpl service = ResourcesConstant.applicationContext.getBean(UCenterServerBaseServiceImpl.class);
		return service.createToken(userName);
	}

	/**
	 * Headers for a call to this portal on behalf of the user of the token
	 */
	public static Map<String, String> prepareHttpHeader(String schema, String token) {
		Map<String, String> header = new HashMap<>();
		header.put("TOKEN", token);
		if (Validator.isNotNull(schema)) {
			header.put("SCHEMA", schema);
		}
		return header;
	}

	/**
	 * Value for the header Content-Disposition after "inline;" or "attachment;", such as
	 * filename="a%20b.xlsx";filename*=UTF-8''a%20b.xlsx
	 */
	public static String getContentDispositionFileName(String fileName, HttpServletRequest request) {
		String encoded;
		try {
			// URLEncoder turns a space into "+", which browsers don't decode in file names. For
			// example, "a b.xlsx" becomes "a%20b.xlsx".
			encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new NDSRuntimeException(e.getMessage(), e);
		}
		// The same encoded value goes in both: the quoted form for clients that don't read
		// filename*.
		return "filename=\"" + encoded + "\";filename*=UTF-8''" + encoded;
	}

	/**
	 * @return the body of the request as text
	 */
	public static String getRequestBody(HttpServletRequest request) throws IOException {
		// Must be set before getReader; after that the encoding can no longer change. UTF-8 is the
		// default.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = request.getReader();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	/**
	 * @return message of the root cause, translated into the locale
	 */
	public static String getExceptionMessage(Throwable t, Locale locale) {
		// The root cause is the default, but the outermost NDSException with a non-empty message
		// wins over it.
		Throwable root = StringUtils.getRootCause(t);
		if (root == null) {
			root = t;
		}
		// an NDSException higher in the chain carries the message meant for the user
		Throwable c = t;
		while (c != null) {
			if (c instanceof NDSException && Validator.isNotNull(c.getMessage())) {
				root = c;
				break;
			}
			c = c.getCause();
		}
		String msg = root.getMessage();
		// A blank message falls back to toString, which at least gives the class name.
		if (Validator.isNull(msg)) {
			msg = root.toString();
		}
		return MessagesHolder.getInstance().translateMessage(msg, locale);
	}

	/**
	 * Key of the encryption of the remembered password in the cookie: random, made once and kept in
	 * redis so that all servers share it
	 */
	public static String getSystemKey() {
		// Cached per JVM after the first read; a later change in redis is not seen by this
		// process.
		if (systemKey == null) {
			synchronized (WebUtils.class) {
				if (systemKey == null) {
					try (Jedis jedis = getJedis()) {
						byte[] b = new byte[32];
						new SecureRandom().nextBytes(b);
						// setnx stores only the first random key; every server then reads back the
						// stored value, so all share one key even when they race.
						jedis.setnx(SYSTEM_KEY, java.util.Base64.getEncoder().encodeToString(b));
						systemKey = jedis.get(SYSTEM_KEY);
					}
				}
			}
		}
		return systemKey;
	}
}
