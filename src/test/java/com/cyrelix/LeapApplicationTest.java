/*
 * Checks that the shared test context starts with a working Redis, by writing one key and reading
 * it back. It also checks that the schema is loaded, by finding the name column of the users
 * table.
 */
package com.cyrelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyrelix.nea.core.schema.TableManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

class LeapApplicationTest extends AppTestSupport {

	@Autowired
	private StringRedisTemplate redisTemplate;

	@Test
	void contextStartsWithRedisAndLoadsTheSchema() {
		redisTemplate.opsForValue().set("leap:test:ping", "pong");
		assertEquals("pong", redisTemplate.opsForValue().get("leap:test:ping"));
		assertNotNull(TableManager.getInstance().getTable("users").getColumn("name"));
	}
}
