/*
 * Tracks login sessions kept in redis and tells the registered listeners when a session is
 * registered or ended. Reads go through load, which builds a SessionInfo from the token's attr
 * hash and deserializes the stored user, merging that user's schema properties only when asked to.
 * getLoginSessions scans every attr key and getSession reads a single token; each borrows a Jedis
 * connection for its own call and returns it on close. register only notifies listeners, while
 * unregister reads the session before clearing redis and the value cache, so listeners still
 * receive its data.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.util.RedisUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 登录会话管理（ServletContextManager 的 "nea.web.securityManager"）。
 * 会话保存在 redis：portal:token:&lt;token&gt;:attr（userId, userName, creationTime, lastAccessedTime, hostIP, maxInterval），
 * :usrobj（UserWebImpl）和 :usrprop:&lt;schema&gt;
 */
public class SecurityManagerWebImpl implements SessionManager {
	private static Logger logger = LoggerFactory.getLogger(SecurityManagerWebImpl.class);

	/**
	 * A copy-on-write list lets listeners be added or removed while register or unregister is
	 * iterating, without a ConcurrentModificationException.
	 */
	private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void addSessionListener(SessionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSessionListener(SessionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return SessionInfo of every token in redis, their users without properties
	 */
	@Override
	public Collection getLoginSessions() {
		List<SessionInfo> list = new ArrayList<>();
		try (Jedis jedis = WebUtils.getJedis()) {
			for (String key : RedisUtils.scanKeys(PortalHttpSession.KEY_PREFIX + "*:attr", jedis)) {
				// Cuts the prefix and the ":attr" suffix off the key, so a key of KEY_PREFIX +
				// "abc:attr" yields the token "abc".
				String token = key.substring(PortalHttpSession.KEY_PREFIX.length(), key.length() - ":attr".length());
				// Properties are not read here, so each listed session costs one hash read and one
				// get.
				SessionInfo si = load(jedis, token, false);
				// A key can disappear between the scan and the read; such a token is skipped.
				if (si != null) {
					list.add(si);
				}
			}
		}
		return list;
	}

	/**
	 * @param sessionkey the login token
	 * @return null when the token has no session
	 */
	@Override
	public SessionInfo getSession(String sessionkey) {
		if (sessionkey == null) {
			return null;
		}
		try (Jedis jedis = WebUtils.getJedis()) {
			return load(jedis, sessionkey, true);
		}
	}

	/**
	 * Returns null only when the attr hash is missing or empty. If reading the user fails, the
	 * error is logged and the SessionInfo is still returned with a null or partly revised user.
	 * loginPort is -1 and the token serves as both key and id.
	 */
	private SessionInfo load(Jedis jedis, String token, boolean withProps) {
		String prefix = PortalHttpSession.KEY_PREFIX + token;
		Map<String, String> attrs = jedis.hgetAll(prefix + ":attr");
		if (attrs == null || attrs.isEmpty()) {
			return null;
		}
		UserWebImpl userWeb = null;
		try {
			userWeb = SessionUtils.deserialize(jedis.get((prefix + ":usrobj").getBytes(StandardCharsets.UTF_8)), UserWebImpl.class);
			if (userWeb != null && withProps) {
				// The properties hash is keyed by the user's dataSource, so only the current
				// schema's properties are merged into the user.
				Map<byte[], byte[]> props = jedis.hgetAll((prefix + ":usrprop:" + userWeb.getDataSource()).getBytes(StandardCharsets.UTF_8));
				Map<Object, Object> kvs = new HashMap<>();
				for (Map.Entry<byte[], byte[]> e : props.entrySet()) {
					kvs.put(new String(e.getKey(), StandardCharsets.UTF_8), SessionUtils.deserialize(e.getValue(), Object.class));
				}
				userWeb.reviseFromRedis(kvs);
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Fail to read user of session " + token, e);
		}
		return new SessionInfo(-1, token, token, toLong(attrs.get(PortalHttpSession.SESSION_ATTR_CREATIONTIME)),
				toLong(attrs.get(PortalHttpSession.SESSION_ATTR_LAST_ACCESSED_TIME)), attrs.get(PortalHttpSession.SESSION_ATTR_HOSTIP),
				userWeb);
	}

	/**
	 * A missing or non-numeric value, including null, on which parseLong throws, gives 0.
	 */
	private long toLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Ends the session of the token
	 */
	@Override
	public void unregister(String sessionkey) {
		// The session is read before redis is cleared; otherwise the listeners would have nothing
		// to receive.
		SessionInfo si = getSession(sessionkey);
		SessionUtils.clearRedisTokenSession(sessionkey);
		SessionValueCacheManager.getInstance().removeToken(sessionkey);
		if (si != null) {
			for (SessionListener l : listeners) {
				l.sessionUnRegistered(si);
			}
		}
	}

	/**
	 * The session itself is kept in redis by PortalHttpSessionHelper; this tells the listeners
	 */
	@Override
	public void register(int loginPort, String sessionkey, String sessionid, long lastAccessTime, String userIp, UserWebImpl userWeb) {
		// The creation time is taken as now, not read from redis.
		SessionInfo si = new SessionInfo(loginPort, sessionkey, sessionid, System.currentTimeMillis(), lastAccessTime, userIp, userWeb);
		for (SessionListener l : listeners) {
			l.sessionRegistered(si);
		}
	}

	@Override
	public boolean isValid(String sessionkey) {
		// A token counts as valid while its attr hash exists, which is the same key load needs.
		try (Jedis jedis = WebUtils.getJedis()) {
			return jedis.exists(PortalHttpSession.KEY_PREFIX + sessionkey + ":attr");
		}
	}
}
