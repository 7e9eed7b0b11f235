package com.cyrelix.nea.core.util;

import com.cyrelix.nea.core.control.web.WebUtils;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Simple Redis operations, each on a pooled connection of {@link WebUtils#getJedis()}.
 */
public class RedisUtils {

	/**
	 * A hint of how many keys each SCAN call looks at, not a limit on the result.
	 */
	private static final int SCAN_COUNT = 1000;

	/**
	 * Deletes the keys matching pattern (redis glob, e.g. "portal:sr:main:*"), found by SCAN.
	 * 
	 * @param jedis connection to use, kept open
	 * @return number of keys deleted
	 */
	public static long delKeyPattern(String pattern, Jedis jedis) {
		List<String> keys = scanKeys(pattern, jedis);
		// DEL needs at least one key, so an empty match returns 0 without calling it.
		return keys.isEmpty() ? 0 : jedis.del(keys.toArray(new String[0]));
	}

	/**
	 * The keys matching pattern (redis glob), found by SCAN.
	 * 
	 * @param jedis connection to use, kept open
	 */
	public static List<String> scanKeys(String pattern, Jedis jedis) {
		List<String> keys = new ArrayList<>();
		ScanParams params = new ScanParams().match(pattern).count(SCAN_COUNT);
		// SCAN ends when the cursor comes back to "0". A key may be returned more than once, so
		// the list can hold duplicates.
		String cursor = ScanParams.SCAN_POINTER_START;
		do {
			ScanResult<String> result = jedis.scan(cursor, params);
			keys.addAll(result.getResult());
			cursor = result.getCursor();
		} while (!ScanParams.SCAN_POINTER_START.equals(cursor));
		return keys;
	}

	/**
	 * Sets the time to live of key
	 */
	public static void expireKey(String key, int seconds) {
		try (Jedis jedis = WebUtils.getJedis()) {
			jedis.expire(key, seconds);
		}
	}

	/**
	 * @return value of key, null when not set
	 */
	public static String getString(String key) {
		try (Jedis jedis = WebUtils.getJedis()) {
			return jedis.get(key);
		}
	}

	/**
	 * Sets key to value, expiring after seconds (no expiry when seconds &lt;= 0)
	 */
	public static void setString(String key, String value, int seconds) {
		try (Jedis jedis = WebUtils.getJedis()) {
			// SETEX needs a positive time. Zero or less uses plain SET, which also drops any
			// expiry the key had.
			if (seconds > 0) {
				jedis.setex(key, seconds, value);
			} else {
				jedis.set(key, value);
			}
		}
	}

	public static void delKey(String key) {
		try (Jedis jedis = WebUtils.getJedis()) {
			jedis.del(key);
		}
	}

	public static boolean existsKey(String key) {
		try (Jedis jedis = WebUtils.getJedis()) {
			return jedis.exists(key);
		}
	}

	/**
	 * Elements start..end of the list at key (-1 is the last one)
	 */
	public static List<String> lrange(String key, long start, long end) {
		try (Jedis jedis = WebUtils.getJedis()) {
			// Both ends are inclusive, so 0 and -1 give the whole list. An absent key gives an
			// empty list.
			return jedis.lrange(key, start, end);
		}
	}
}
