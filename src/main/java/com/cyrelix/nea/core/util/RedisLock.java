package com.cyrelix.nea.core.util;

import com.cyrelix.nea.core.control.web.WebUtils;

import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Lock shared by all servers, held as a Redis key whose value is the holder's token.
 */
public class RedisLock {
	private static final Logger logger = LoggerFactory.getLogger(RedisLock.class);

	/**
	 * Pause between two tries to take the lock
	 */
	private static final long RETRY_MILLIS = 100;

	/**
	 * Deletes the key only when it still holds the token, so a lock taken over by another holder
	 * after expiry is not released.
	 */
	private static final String UNLOCK_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then "
			+ "return redis.call('del', KEYS[1]) else return 0 end";

	/**
	 * Takes the lock on key, waiting for it at most timeoutMs.
	 * 
	 * @param expireMs the lock is released by Redis after this time if not unlocked
	 * @param timeoutMs how long to wait for the lock
	 * @return the token to give to {@link #unlock(String, String)}, or null when the lock was not
	 *         taken in time
	 */
	public String lock(String key, long expireMs, long timeoutMs) {
		// A new random token on each call, so unlock removes only the key this call set.
		String token = UUID.randomUUID().toString();
		long deadline = System.currentTimeMillis() + timeoutMs;
		try (Jedis jedis = WebUtils.getJedis()) {
			while (true) {
				// NX sets the key only when it is absent, and PX sets the expiry in milliseconds
				// in the same command, so the key is never left without an expiry.
				String ret = jedis.set(key, token, SetParams.setParams().nx().px(expireMs));
				if ("OK".equals(ret)) {
					logger.debug("Locked {} with {}", key, token);
					return token;
				}
				// Stops before a sleep that would end past the deadline. With timeoutMs 250, tries
				// run at 0, 100 and 200 ms. Below 100, only one try is made.
				if (System.currentTimeMillis() + RETRY_MILLIS > deadline) {
					logger.debug("Fail to lock {} in {} ms", key, timeoutMs);
					return null;
				}
				try {
					Thread.sleep(RETRY_MILLIS);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set for the caller and reports the lock as not
					// taken.
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
	}

	/**
	 * Releases the lock on key if it is still held with token
	 */
	public void unlock(String key, String token) {
		try (Jedis jedis = WebUtils.getJedis()) {
			// The check and the delete run as one script on the server, so no other holder can
			// take the key between them.
			Object ret = jedis.eval(UNLOCK_SCRIPT, Collections.singletonList(key), Collections.singletonList(token));
			logger.debug("Unlock {} with {}: {}", key, token, ret);
		}
	}
}
