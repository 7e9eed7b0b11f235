/*
 * Implements HttpSession on a token-backed session record supplied by PortalHttpSessionHelper,
 * keeping attributes in a local map. The constructor copies the times, interval and host from the
 * helper and stores a SessionContextManager holding the user. Except for user id 1, it also
 * attaches a SessionChangeState. Setting "USER_ID" runs a login sequence: save pending changes,
 * clear the token session, record the login through the helper, rebind the new user and start a
 * fresh change state. Invalidation clears the Redis token session and the value cache only while a
 * change state exists.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.control.web.filter.CustomerHttpSessionFilter;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalHttpSession implements HttpSession {
	private static Logger logger = LoggerFactory.getLogger(PortalHttpSession.class);

	public static final String KEY_PREFIX = "portal:token:";

	/**
	 * 7200 seconds.
	 */
	public static final int DEFAULT_MAX_INTERVAL_SECONDS = 3600 * 2; // 2 hours

	public static final String MAX_INTERVAL_KEY = "session.timeout.login";

	public static final String SESSION_ATTR_MAX_INTERVAL = "maxInterval";

	public static final String SESSION_ATTR_LAST_ACCESSED_TIME = "lastAccessedTime";

	public static final String SESSION_ATTR_USER_NAME = "userName";

	public static final String SESSION_ATTR_USER_ID = "userId";

	public static final String SESSION_ATTR_HOSTIP = "hostIP";

	public static final String SESSION_ATTR_CREATIONTIME = "creationTime";

	private long creationTime;

	private String id;

	private long lastAccessedTime;

	private int maxInactiveInterval;

	private String hostIP;

	private boolean isNew;

	private Map<String, Object> attributes;

	/**
	 * Null for user id 1 until a login replaces it. setMaxInactiveInterval and invalidate check it
	 * first, so without it they only change local state.
	 */
	private SessionChangeState changeState;

	private PortalHttpSessionHelper holder;

	public PortalHttpSession(PortalHttpSessionHelper holder) {
		this.holder = holder;
		creationTime = holder.getCreationTime();
		id = holder.getToken();
		// The token serves as both the session id and the Redis key passed to SessionUtils and
		// SessionValueCacheManager, so a null token is rejected at construction.
		if (id == null) {
			throw new NDSRuntimeException("unexpected: id=null");
		}

		lastAccessedTime = holder.getLastAccessedTime();
		maxInactiveInterval = holder.getMaxInterval();
		hostIP = holder.getHostIP();
		isNew = holder.isNew();
		attributes = new HashMap<>();

		UserWebImpl user = holder.getUserWeb();

		SessionContextManager manager = new SessionContextManager();
		manager.setUserWebImpl(user);
		attributes.put("nea.web.sesonctxmgr", manager);

		// Written straight into the map rather than through setAttribute, so building the session
		// does not trigger the login path.
		attributes.put("USER_ID", String.valueOf(user.getUserId()));
		// the system user (id 1) gets no change state
		if (user.getUserId() != 1) {
			changeState = new SessionChangeState(user, id, lastAccessedTime, maxInactiveInterval);
			user.setSessionChangeState(changeState);
		}

	}

	/**
	 * changeState prints as false when absent. The user part shows only the id, taken from the
	 * manager attribute.
	 */
	public String toDebugString() {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sb.append("{id:").append(id)
				.append(", creationTime:").append(fmt.format(new Date(creationTime)))
				.append(", lastAccessedTime:").append(fmt.format(new Date(lastAccessedTime)))
				.append(", maxInactiveInterval:").append(maxInactiveInterval)
				.append(", hostIP:").append(hostIP)
				.append(", changeState:").append(changeState == null ? false : changeState.isChanged());
		UserWebImpl userWeb = null;
		SessionContextManager manager = (SessionContextManager) attributes.get("nea.web.sesonctxmgr");
		if (manager != null) {
			userWeb = manager.getUserWebImpl();
		}
		sb.append(", userWeb=").append(userWeb == null ? "null" : "{userid=" + userWeb.getUserId() + "}}");
		return sb.toString();
	}

	public UserWebImpl getUserWebImpl() {
		SessionContextManager manager = (SessionContextManager) attributes.get("nea.web.sesonctxmgr");
		return manager == null ? null : manager.getUserWebImpl();
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	@Override
	public ServletContext getServletContext() {
		return WebUtils.getServletContext();
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		this.maxInactiveInterval = interval;
		if (changeState != null) {
			changeState.setAttribute(SESSION_ATTR_MAX_INTERVAL, String.valueOf(interval));
		}
	}

	@Override
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	/**
	 * Always null; this session offers nothing behind the deprecated session-context API.
	 */
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * This and the other deprecated *Value methods delegate to their attribute counterparts, so
	 * putValue("USER_ID", v) also runs the login path.
	 */
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public String[] getValueNames() {
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
		if ("USER_ID".equals(name)) {
			try {
				// 登录成功
				if (changeState != null) {
					// Pending changes are saved before invalidate clears the Redis token session.
					changeState.saveChangesToRedis();
				}
				// The current thread's schema is read before invalidation and applied to the new
				// user's data source below.
				String schema = Database.getInstance().getLocalThreadSchema();
				// keepUserObj=true clears the token session and the cache entry but does not
				// destroy the user object; it does nothing when changeState is null.
				invalidate(true);
				// 创建新的 http session
				PortalHttpSessionHelper helper = holder;
				// The login is recorded under the same token and host IP, after which the helper
				// supplies the user object that is bound below.
				helper.saveRedisLogin((String) value, id, hostIP);
				UserWebImpl userWeb = helper.getUserWeb();
				userWeb.setDataSource(schema, false);
				// 重置curson变量
				CustomerHttpSessionFilter.setUserWeb(userWeb);
				// 设置nea session attribute
				SessionContextManager manager = (SessionContextManager) attributes.get("nea.web.sesonctxmgr");
				manager.setUserWebImpl(userWeb);
				logger.info("Current schema is {} for user {}", schema, name);

				// Unlike the constructor, this path has no user-id check, so every login gets a
				// change state built from the same token, times and interval.
				changeState = new SessionChangeState(userWeb, id, lastAccessedTime, maxInactiveInterval);
				userWeb.setSessionChangeState(changeState);
			} catch (Exception ex) {
				throw new NDSRuntimeException("Fail to save session of user:" + name, ex);
			}

		}
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		// Removal only touches the local map; removing "USER_ID" has no side effects.
		attributes.remove(name);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	@Override
	public void invalidate() {
		invalidate(false);
	}

	/**
	 * The whole body depends on changeState. A failure to destroy the user is logged rather than
	 * thrown, so the token is still removed from the value cache. Local fields and attributes are
	 * left as they are.
	 */
	private void invalidate(boolean keepUserObj) {
		if (changeState != null) {
			String token = id;
			SessionUtils.clearRedisTokenSession(token);
			if (!keepUserObj) {
				try {
					UserWebImpl userWeb = getUserWebImpl();
					if (userWeb != null) {
						userWeb.destroy();
					}
				} catch (Throwable tx) {
					logger.error("Fail to destroy userweb for session", tx);
				}
			}
			SessionValueCacheManager.getInstance().removeToken(token);
			logger.debug("Invalidated session token");
		}
	}

	@Override
	public boolean isNew() {
		return isNew;
	}
}
