/*
 * Calls the two task endpoints over HTTP the way the task server does, with the access token
 * encrypted by the configured AES key. It checks their work in the database: a tag item for the
 * tag test and a replicated row for the sync test. Both tasks finish their work after the request
 * returns, so each test waits with await.
 */
package com.cyrelix.embed.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyrelix.embed.service.LeapService;
import com.cyrelix.embed.service.ReplicaTestSupport;
import com.cyrelix.nea.core.util.RedisLock;
import com.cyrelix.nea.util.EncryptUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The tasks AdTagTask (/tag/update) and ReplicateTableTask (/table/sync) called as the task server calls them: over
 * HTTP with the encrypted access token in ACTUATOR_TOKEN_HEADER.
 */
class EmbedTasksTest extends ReplicaTestSupport {

	@LocalServerPort
	private int port;

	@Autowired
	private LeapService leapService;

	@Value("${task.server.accessToken}")
	private String accessToken;

	@Value("${task.server.aesKey}")
	private String aesKey;

	private int task(String pathAndQuery) throws Exception {
		// The token is rebuilt for each call and appended with '&', so pathAndQuery must already
		// hold a '?' query.
		String token = EncryptUtils.encrypt(aesKey, accessToken);
		return rest.getForEntity(pathAndQuery + "&ACTUATOR_TOKEN_HEADER=" + token, String.class).getStatusCodeValue();
	}

	@Test
	void tagUpdateTaskRefreshesTheTagsOfTheTriggerType() throws Exception {
		jdbc().update("INSERT INTO USERS (ID, AD_CLIENT_ID, NAME, TRUENAME, ISACTIVE, ISADMIN, SGRADE, LANGUAGE, SCOPE, CREATIONDATE, MODIFIEDDATE, OWNERID, MODIFIERID)"
				+ " VALUES (11461, 37, 'task_tag', 'task_tag', 'Y', 'N', 0, 'zh_CN', 'inter', SYSDATE, SYSDATE, 893, 893)");
		// The tag's trigger type daily is the triggerType the request passes, and its AKLIST holds
		// this user's name.
		jdbc().update("INSERT INTO AD_TAG (ID, AD_CLIENT_ID, NAME, CSS, TRIGGER_TYPE, TABLE_ID, AKLIST, HIDE, ISACTIVE, CREATIONDATE, MODIFIEDDATE, OWNERID, MODIFIERID)"
				+ " VALUES (11462, 37, 'task_tag', 'tag-red', 'daily', 1, 'task_tag', 'N', 'Y', SYSDATE, SYSDATE, 893, 893)");
		// LeapService posts to localhost:${server.port}, which is 0 under the random port of the tests
		Object serverPort = ReflectionTestUtils.getField(leapService, "serverPort");
		ReflectionTestUtils.setField(leapService, "serverPort", port);
		String items = "SELECT COUNT(*) FROM AD_TAG_ITEM WHERE AD_TAG_ID = 11462 AND ITEM_ID = 11461";
		try {
			// The status is checked first. The tag item is then awaited, up to 200 checks 100 ms
			// apart.
			assertEquals(200, task("/tag/update?schema=main&triggerType=daily"));
			await(() -> jdbc().queryForObject(items, Integer.class) == 1);
			assertEquals(1, jdbc().queryForObject(items, Integer.class));
		} finally {
			// Puts the shared LeapService port back and deletes the tag's items, log, item-tag
			// links, the tag and the user. ReplicaTestSupport's cleanup does not clear these rows.
			ReflectionTestUtils.setField(leapService, "serverPort", serverPort);
			jdbc().update("DELETE FROM AD_TAG_ITEM WHERE AD_TAG_ID = 11462");
			jdbc().update("DELETE FROM AD_TAG_LOG WHERE AD_TAG_ID = 11462");
			jdbc().update("DELETE FROM AD_TAG_ITEMTAG WHERE TABLE_ID = 1 AND ITEM_ID = 11461");
			jdbc().update("DELETE FROM AD_TAG WHERE ID = 11462");
			jdbc().update("DELETE FROM USERS WHERE ID = 11461");
		}
	}

	@Test
	void tableSyncTaskReplicatesTheRowsOfRsyncConfToLeap2() throws Exception {
		source(11463, "by task", null);
		// The sync task replicates the rsync_conf tables of schema main, so the new source row
		// 11463 is awaited in the sink.
		assertEquals(200, task("/table/sync?schema=main"));
		await(() -> sink(11463) != null);
		assertEquals("by task", sink(11463).get("NAME"));
		// the run ends by releasing its lock: taken here, the seed rows are restored after the run
		RedisLock lock = new RedisLock();
		lock.unlock("portal:replicatable:lock$rsync_demo", lock.lock("portal:replicatable:lock$rsync_demo", 1000, 20000));
	}
}
