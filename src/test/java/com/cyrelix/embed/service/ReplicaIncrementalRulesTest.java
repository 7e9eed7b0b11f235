/*
 * Drives ReplicaTable.process directly with a one-table config from main to leap2. Through the
 * rows of ReplicaTestSupport it checks which rows are copied, how many the run reports, the
 * SYNCSTATE left behind, the staging table, the condition SQL and the per-config lock.
 */
package com.cyrelix.embed.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.lannolin.replicadb.RSyncConf;
import cn.lannolin.replicadb.ReplicaTable;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.util.RedisLock;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules of the incremental replication of ReplicaTable: rows of SYNCSTATE NULL are marked 1, copied through the
 * staging table C_RSYNC_DEMO_SYNC of the sink, merged by primary key and marked 2; the condition SQL and the lock.
 */
class ReplicaIncrementalRulesTest extends ReplicaTestSupport {

	/**
	 * Each test passes its own config name, and the name is part of the lock key (see the lock
	 * test), so the tests use separate locks.
	 */
	private CmdResult run(String name, String conditionSQL) {
		return new ReplicaTable().process(RSyncConf.builder().name(name).sourceSchema("main").sinkSchema("leap2")
				.conditionSQL(conditionSQL).tableList(Collections.singletonList("c_rsync_demo"))
				.postMessageType("rsync_$schema").build());
	}

	private long count(CmdResult result) {
		assertEquals(0, result.getCode(), result.getMessage());
		// The run must return code 0, with its message shown if it doesn't. Its result object
		// carries the copied-row number under count.
		return ((JSONObject) result.getObject()).getLong("count");
	}

	@Test
	void onlyRowsOfNoSyncStateAreCopiedAndThenMarkedDone() {
		source(11411, "pending", null);
		source(11412, "done before", 2);
		// pending counts every NULL row, including the seed rows that ReplicaTestSupport resets.
		// That is why the run's count must equal this number rather than 1.
		int pending = jdbc().queryForObject("SELECT COUNT(*) FROM C_RSYNC_DEMO WHERE SYNCSTATE IS NULL", Integer.class);

		assertEquals(pending, count(run("shellsync_rules", null)));
		assertEquals("pending", sink(11411).get("NAME"));
		assertEquals(2, syncState(11411));
		assertNull(sink(11412), "a row of SYNCSTATE 2 is not copied");
		assertEquals(0, count(run("shellsync_rules", null)), "nothing left to copy");
	}

	@Test
	void stagingTableIsCreatedWhenMissingAndLeftEmpty() {
		jdbc().execute("DROP TABLE IF EXISTS LEAP2.C_RSYNC_DEMO_SYNC");
		source(11421, "staged", null);
		count(run("shellsync_staging", null));
		assertNotNull(sink(11421));
		assertEquals(0, jdbc().queryForObject("SELECT COUNT(*) FROM LEAP2.C_RSYNC_DEMO_SYNC", Integer.class));
	}

	@Test
	void changedRowIsMergedIntoTheSinkRowOfItsKey() {
		source(11431, "before", null);
		count(run("shellsync_merge", null));
		jdbc().update("UPDATE C_RSYNC_DEMO SET NAME = 'after', SYNCSTATE = NULL WHERE ID = 11431");
		// The first run marked the row 2, so resetting SYNCSTATE to NULL makes it the only pending
		// row. The run reports 1, and the sink keeps a single row for ID 11431.
		assertEquals(1, count(run("shellsync_merge", null)));
		assertEquals("after", sink(11431).get("NAME"));
		assertEquals(1, jdbc().queryForObject("SELECT COUNT(*) FROM LEAP2.C_RSYNC_DEMO WHERE ID = 11431", Integer.class));
	}

	@Test
	void conditionSqlOfNoRowsSkipsTheRun() {
		source(11441, "waiting", null);
		assertEquals(0, count(run("shellsync_cond", "SELECT COUNT(*) FROM C_RSYNC_DEMO WHERE ID = -1")));
		assertNull(sink(11441));
		// With a condition SQL that counts 0 rows, the run is skipped before any marking, so the
		// source row is not even marked 1.
		assertNull(syncState(11441));
	}

	@Test
	void runOfAConfigIsSkippedWhileItsLockIsHeld() {
		source(11451, "locked", null);
		RedisLock lock = new RedisLock();
		String key = "portal:replicatable:lock$shellsync_lock";
		String token = lock.lock(key, 60000, 1000);
		assertNotNull(token);
		try {
			// While the test holds the key (prefix plus config name), the run reports 0 and copies
			// nothing. After unlock, the same config copies the row.
			assertEquals(0, count(run("shellsync_lock", null)));
			assertNull(sink(11451));
		} finally {
			lock.unlock(key, token);
		}
		count(run("shellsync_lock", null));
		assertNotNull(sink(11451));
	}
}
