/*
 * Runs RedisLock against the Redis server in the program's settings. lock(key, hold, wait) returns
 * a token when it gets the key and null when the wait runs out. unlock removes the key only when
 * the token matches the stored value. Each test uses a fresh random key so it never meets another
 * run's lock.
 */
package com.cyrelix.nea.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;
import com.cyrelix.nea.core.control.web.WebUtils;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * RedisLock on the real Redis of the program's settings, as ReloadSchema and ReplicaTable use it.
 */
class RedisLockTest extends AppTestSupport {

	private static String newKey() {
		return "portal:test:lock$" + UUID.randomUUID();
	}

	@Test
	void aHeldLockIsNotTakenAgainUntilUnlocked() {
		String key = newKey();
		RedisLock lock = new RedisLock();
		// A 30000 ms hold with up to 1000 ms of waiting. The token is stored as the key's value,
		// as the next test reads back.
		String token = lock.lock(key, 30000, 1000);
		assertNotNull(token);
		long start = System.currentTimeMillis();
		// A second lock on the held key waits out its 300 ms and fails; the check allows 100 ms of
		// timer slack.
		assertNull(lock.lock(key, 30000, 300));
		assertTrue(System.currentTimeMillis() - start >= 200, "waits before giving up");
		lock.unlock(key, token);
		// A wait of 0 succeeds at once because unlock has freed the key.
		String again = lock.lock(key, 30000, 0);
		assertNotNull(again);
		lock.unlock(key, again);
	}

	@Test
	void unlockWithAnotherTokenLeavesTheLock() {
		String key = newKey();
		RedisLock lock = new RedisLock();
		String token = lock.lock(key, 30000, 1000);
		lock.unlock(key, "not-the-holder");
		try (Jedis jedis = WebUtils.getJedis()) {
			// The key still holds the first token, so the wrong token left the lock in place.
			assertEquals(token, jedis.get(key));
		}
		lock.unlock(key, token);
		try (Jedis jedis = WebUtils.getJedis()) {
			assertNull(jedis.get(key));
		}
	}

	@Test
	void anExpiredLockIsTakenByTheNextWaiter() {
		String key = newKey();
		RedisLock lock = new RedisLock();
		// The first lock expires after 300 ms, within the second call's 3000 ms wait, so the
		// second call gets the key with a new token.
		String first = lock.lock(key, 300, 1000);
		String second = lock.lock(key, 30000, 3000);
		assertNotNull(second);
		assertTrue(!second.equals(first));
		lock.unlock(key, second);
	}
}
