/*
 * Locks a user out of login by writing an expiring Redis key, and checks the lock by testing
 * whether that key still exists. putInactiveUser stores the current time under the prefix plus the
 * user name, with a lifetime taken from configuration, and isInactiveUser reports true until Redis
 * drops the key. One shared instance is created when the class loads.
 */
package com.cyrelix.nea.core.security;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.RedisUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 用户登录锁定：登录失败次数过多的用户在 security.lockout_minutes（缺省30）分钟内不能登录，
 * 记录在 redis portal:user:inactive:&lt;name&gt;
 */
public class UserManager {
	private static final Logger logger = LoggerFactory.getLogger(UserManager.class);
	private static final String KEY_PREFIX = "portal:user:inactive:";
	private static UserManager instance = new UserManager();

	private UserManager() {
	}

	public static UserManager getInstance() {
		return instance;
	}

	/**
	 * Locks the login of the user for security.lockout_minutes
	 */
	public void putInactiveUser(String userName) {
		// Minutes from security.lockout_minutes (30 when unset) are turned into seconds for SETEX,
		// so the default gives 1800.
		int seconds = ConfigValues.get("security.lockout_minutes", 30) * 60;
		try (Jedis jedis = WebUtils.getJedis()) {
			// Only the key's presence matters to isInactiveUser, not the stored millisecond time;
			// locking again overwrites the key and restarts its expiry.
			jedis.setex(KEY_PREFIX + userName, seconds, String.valueOf(System.currentTimeMillis()));
		}
		logger.warn("User {} is locked for {} seconds", userName, seconds);
	}

	/**
	 * @return true when the login of the user is locked
	 */
	public boolean isInactiveUser(String userName) {
		return RedisUtils.existsKey(KEY_PREFIX + userName);
	}
}
