package com.cyrelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class LeapApplicationTest {

	static {
		new File("target/test-nea/conf").mkdirs();
	}

	@Autowired
	private StringRedisTemplate redisTemplate;

	@Test
	void contextStartsWithRedis() {
		redisTemplate.opsForValue().set("leap:test:ping", "pong");
		assertEquals("pong", redisTemplate.opsForValue().get("leap:test:ping"));
	}
}
