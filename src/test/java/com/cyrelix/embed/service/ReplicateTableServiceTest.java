/*
 * Runs the sync path end to end. syncSchemaTables("main") replicates the rsync_conf tables and
 * finishes after the call returns. The test therefore listens on the broker channel for messages
 * to /topic/rsync_leap2 and waits for both the sink rows and each message.
 */
package com.cyrelix.embed.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;

/**
 * The job: ReplicateTableService.syncSchemaTables("main") runs the ad_sql rsync_conf (C_RSYNC_DEMO to leap2), a
 * complete copy first, then only the changed row, each run ending with the message rsync_leap2.
 */
class ReplicateTableServiceTest extends ReplicaTestSupport {

	@Autowired
	private ReplicateTableService service;

	@Autowired
	@Qualifier("brokerChannel")
	private SubscribableChannel brokerChannel;

	@Test
	void syncCopiesTheTableThenOnlyTheChangedRowsAndSendsTheSchemaMessage() throws Exception {
		List<JSONObject> messages = new CopyOnWriteArrayList<>();
		// Only messages to the leap2 destination are kept; the payload arrives as UTF-8 bytes of a
		// JSON object.
		MessageHandler handler = m -> {
			if ("/topic/rsync_leap2".equals(SimpMessageHeaderAccessor.getDestination(m.getHeaders()))) {
				messages.add(new JSONObject(new String((byte[]) m.getPayload(), StandardCharsets.UTF_8)));
			}
		};
		brokerChannel.subscribe(handler);
		try {
			source(11401, "first", null);
			service.syncSchemaTables("main");
			// await checks up to 200 times, 100 ms apart, so a run has about 20 s to copy the row
			// and send its message.
			await(() -> sink(11401) != null && messages.size() == 1);
			assertEquals("first", sink(11401).get("NAME"));
			// Four rows: the three seed rows that ReplicaTestSupport resets to no SYNCSTATE, plus
			// 11401.
			assertEquals(4, jdbc().queryForObject("SELECT COUNT(*) FROM LEAP2.C_RSYNC_DEMO", Integer.class));
			JSONObject message = messages.get(0);
			assertEquals("rsync_demo", message.getString("name"));
			assertEquals("leap2", message.getString("schema"));

			jdbc().update("UPDATE C_RSYNC_DEMO SET NAME = 'second', SYNCSTATE = NULL WHERE ID = 11401");
			// The first run marked row 1402 as done, so changing it only in the sink shows whether
			// the second run copies it again.
			jdbc().update("UPDATE LEAP2.C_RSYNC_DEMO SET NAME = 'kept' WHERE ID = 1402");
			service.syncSchemaTables("main");
			await(() -> "second".equals(sink(11401).get("NAME")) && messages.size() == 2);
			assertEquals("second", sink(11401).get("NAME"));
			assertEquals("kept", sink(1402).get("NAME"), "rows copied before are not copied again");
			assertTrue(messages.size() == 2);
		} finally {
			// The handler is removed so it stops collecting messages for later tests on the shared
			// context.
			brokerChannel.unsubscribe(handler);
		}
	}
}
