package com.cyrelix;

import java.io.File;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Base of the tests that run through the started program: one shared context on a random port, over the test
 * settings of src/test/resources/config/application.yml (in-memory H2 seeded from db/*.sql).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTestSupport {

	static {
		new File("target/test-nea/conf").mkdirs();
	}
}
