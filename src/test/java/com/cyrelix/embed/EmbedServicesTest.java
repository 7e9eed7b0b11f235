/*
 * Runs two embed features against the started program. The tag test seeds a user and a tag, points
 * LeapService at the test port, runs the tag update and polls the database for the tag item. The
 * token test calls a task path with several encrypted tokens and checks the status each one gets.
 */
package com.cyrelix.embed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;
import com.cyrelix.embed.service.AdTagService;
import com.cyrelix.embed.service.LeapService;
import com.cyrelix.nea.util.EncryptUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * AdTagService's tag run (through LeapService to the program's own Do) and the task token check of
 * AuthenticationInterceptor.
 */
class EmbedServicesTest extends AppTestSupport {

	@LocalServerPort
	private int port;

	@Autowired
	private AdTagService adTagService;

	@Autowired
	private LeapService leapService;

	@Value("${task.server.accessToken}")
	private String accessToken;

	@Value("${task.server.aesKey}")
	private String aesKey;

	@Test
	void adTagServiceRefreshesTheTagsOfItsTriggerThroughDo() throws Exception {
		JdbcTemplate jdbc = jdbc();
		cleanTag(jdbc);
		jdbc.update("INSERT INTO USERS (ID, AD_CLIENT_ID, NAME, TRUENAME, ISACTIVE, ISADMIN, SGRADE, LANGUAGE, SCOPE, CREATIONDATE, MODIFIEDDATE, OWNERID, MODIFIERID)"
				+ " VALUES (11402, 37, 'shellsync_tag', 'shellsync_tag', 'Y', 'N', 0, 'zh_CN', 'inter', SYSDATE, SYSDATE, 893, 893)");
		// The trigger type shellsync is the one updateItems is called with below, and the tag's
		// AKLIST holds the seeded user's name. The assertion expects the tag to gain user 11402 as
		// an item.
		jdbc.update("INSERT INTO AD_TAG (ID, AD_CLIENT_ID, NAME, CSS, TRIGGER_TYPE, TABLE_ID, AKLIST, HIDE, ISACTIVE, CREATIONDATE, MODIFIEDDATE, OWNERID, MODIFIERID)"
				+ " VALUES (11401, 37, 'shellsync_tag', 'tag-red', 'shellsync', 1, 'shellsync_tag', 'N', 'Y', SYSDATE, SYSDATE, 893, 893)");
		// LeapService posts to localhost:${server.port}, which is 0 under the random port of the tests
		Object serverPort = ReflectionTestUtils.getField(leapService, "serverPort");
		ReflectionTestUtils.setField(leapService, "serverPort", port);
		try {
			adTagService.updateItems("main", "shellsync");
			String items = "SELECT COUNT(*) FROM AD_TAG_ITEM WHERE AD_TAG_ID = 11401 AND ITEM_ID = 11402";
			// The item appears after updateItems returns, so the loop polls up to 100 times, 100
			// ms apart (about 10 s), before the final assertion.
			for (int i = 0; i < 100 && jdbc.queryForObject(items, Integer.class) == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, jdbc.queryForObject(items, Integer.class));
		} finally {
			// The LeapService bean belongs to the context all these tests share, so its port is
			// put back even when the assertion fails.
			ReflectionTestUtils.setField(leapService, "serverPort", serverPort);
			cleanTag(jdbc);
		}
	}

	/**
	 * Deletes the seeded tag, its items, its log, its item-tag links and the user. The test also
	 * runs this before seeding, so leftovers of an aborted run cannot clash with the fixed IDs.
	 */
	private void cleanTag(JdbcTemplate jdbc) {
		jdbc.update("DELETE FROM AD_TAG_ITEM WHERE AD_TAG_ID = 11401");
		jdbc.update("DELETE FROM AD_TAG_LOG WHERE AD_TAG_ID = 11401");
		jdbc.update("DELETE FROM AD_TAG_ITEMTAG WHERE TABLE_ID = 1 AND ITEM_ID = 11402");
		jdbc.update("DELETE FROM AD_TAG WHERE ID = 11401");
		jdbc.update("DELETE FROM USERS WHERE ID = 11402");
	}

	private int task(String token) throws Exception {
		// A null token sends no query at all. Otherwise the encrypted token is URL-encoded, since
		// it goes into a query string.
		String query = token == null ? "" : "?ACTUATOR_TOKEN_HEADER=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/pwd/expire" + query)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	void taskRequestNeedsTheEncryptedAccessToken() throws Exception {
		// Only the access token encrypted with the configured key gets 200. A different token, a
		// different key or no token gets 500.
		assertEquals(200, task(EncryptUtils.encrypt(aesKey, accessToken)));
		assertEquals(500, task(EncryptUtils.encrypt(aesKey, "another-token")));
		assertEquals(500, task(EncryptUtils.encrypt("another-key", accessToken)));
		assertEquals(500, task(null));
		// no task bean: no token asked
		assertTrue(taskFree() < 500);
	}

	/**
	 * Same request as task, but with no token and to a path that is not a task endpoint.
	 */
	private int taskFree() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/favicon.ico")).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}
}
