package com.cyrelix.embed.service;

import com.cyrelix.AppTestSupport;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;

/**
 * C_RSYNC_DEMO of the main schema replicated to LEAP2.C_RSYNC_DEMO (schema key leap2): rows of its own (ids 11401..),
 * and after each test the seed rows back to "not copied" and the sink emptied.
 */
public abstract class ReplicaTestSupport extends AppTestSupport {

	protected void source(long id, String name, Integer syncState) {
		// CODE is SS plus the id, e.g. SS11401, so rows of their own never share a code.
		jdbc().update("INSERT INTO C_RSYNC_DEMO (ID, AD_CLIENT_ID, CODE, NAME, QTY, ISACTIVE, OWNERID, MODIFIERID, CREATIONDATE, MODIFIEDDATE, SYNCSTATE)"
				+ " VALUES (?, 37, ?, ?, 1, 'Y', 893, 893, SYSDATE, SYSDATE, ?)", id, "SS" + id, name, syncState);
	}

	protected Map<String, Object> sink(long id) {
		return jdbc().queryForList("SELECT * FROM LEAP2.C_RSYNC_DEMO WHERE ID = ?", id).stream().findFirst().orElse(null);
	}

	protected Integer syncState(long id) {
		return jdbc().queryForObject("SELECT SYNCSTATE FROM C_RSYNC_DEMO WHERE ID = ?", Integer.class, id);
	}

	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 200 times 100 ms, about 20 s, then returns without failing; the caller's
		// assert reports it.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterEach
	void restoreTables() {
		// Rows of their own use ids 11400..11499 only.
		jdbc().update("DELETE FROM C_RSYNC_DEMO WHERE ID >= 11400 AND ID < 11500");
		// Runs copy the seed rows 1401..1403; NULL makes them pending again.
		jdbc().update("UPDATE C_RSYNC_DEMO SET SYNCSTATE = NULL WHERE ID IN (1401, 1402, 1403)");
		jdbc().update("DELETE FROM LEAP2.C_RSYNC_DEMO");
	}
}
