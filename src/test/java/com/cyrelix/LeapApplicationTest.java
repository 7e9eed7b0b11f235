package com.cyrelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(properties = "spring.datasource.druid.oracleDB.url=jdbc:h2:mem:leap;MODE=Oracle;NON_KEYWORDS=VALUE,INTERVAL")
class LeapApplicationTest {

	@Autowired
	private StringRedisTemplate redisTemplate;

	@Test
	void contextStartsWithRedis() {
		redisTemplate.opsForValue().set("leap:test:ping", "pong");
		assertEquals("pong", redisTemplate.opsForValue().get("leap:test:ping"));
	}
}
