/*
 * Checks core jobs of the started program through LeapTestSupport: a report-list command posted as
 * JSON, click and session events that the LogEngine writes to u_clk and u_sess, database messages
 * in two locales, and CountFun. The restart test reruns the log-table test after stopping and
 * starting the LogEngine, so both expect the same counts.
 */
package com.cyrelix.leap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Locale;

import com.cyrelix.nea.core.event.ClickEvent;
import com.cyrelix.nea.core.event.SessionEvent;
import com.cyrelix.nea.core.jcrosstab.fun.CountFun;
import com.cyrelix.nea.core.jcrosstab.fun.SetWrapper;
import com.cyrelix.nea.core.log.LogEngine;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.util.MessagesHolder;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The remaining core parts from the started program.
 */
class FeatureJobsTest extends LeapTestSupport {

	@Test
	void ibiReportListOfAUser() {
		// With an empty data object the command must answer code 0, the base URL and a root folder
		// named Root; with filterType XYZ it must answer -1.
		JSONObject ret = post(new JSONObject().put("command", "GetIBIReport").put("data", new JSONObject()));
		assertEquals(0, ret.getInt("code"), ret.toString());
		assertEquals("http://127.0.0.1:8090", ret.getString("baseurl"));
		assertEquals("Root", ret.getJSONObject("folders").getString("folder_name"));
		JSONObject unsupported = post(new JSONObject().put("command", "GetIBIReport").put("data", new JSONObject().put("filterType", "XYZ")));
		assertEquals(-1, unsupported.getInt("code"), unsupported.toString());
	}

	@Test
	void clickAndSessionEventsAreWrittenToTheLogTables() throws Exception {
		// Taken from the clock so each run looks only for rows of its own user and can expect a
		// count of exactly 1.
		int user = (int) (System.nanoTime() % 100000) + 100000;
		LogEngine.getInstance().onLog(new ClickEvent(1, 893, user, -1, "sess-" + user, "127.0.0.1", "junit"));
		LogEngine.getInstance().onLog(new SessionEvent(user, -1, "sess-" + user, System.currentTimeMillis() - 60000, 60));
		QueryEngine engine = QueryEngine.getInstance();
		long end = System.currentTimeMillis() + 15000;
		int clk = 0, sess = 0;
		// The writes are awaited: both counts are polled every 200 ms until both are nonzero or 15
		// seconds pass, so a lost write fails the assertions instead of hanging the test.
		while ((clk == 0 || sess == 0) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			clk = ((Number) engine.doQueryOne("select count(*) from u_clk where user_id=?", new Object[] { user })).intValue();
			sess = ((Number) engine.doQueryOne("select count(*) from u_sess where user_id=?", new Object[] { user })).intValue();
		}
		assertEquals(1, clk);
		assertEquals(1, sess);
	}

	@Test
	void clickAndSessionEventsAreWrittenAfterTheLogEngineRestarts() throws Exception {
		LogEngine.getInstance().stopService();
		LogEngine.getInstance().startService(false);
		clickAndSessionEventsAreWrittenToTheLogTables();
	}

	@Test
	void databaseMessageResourcesAnswerAKeyInTwoLanguages() {
		// as on a request thread: the messages are looked up in the schema of the thread
		Database.getInstance().setLocalThreadSchema(Database.getInstance().getDefaultSchema());
		String zh, en;
		try {
			zh = MessagesHolder.getInstance().getMessage(Locale.SIMPLIFIED_CHINESE, "000005");
			en = MessagesHolder.getInstance().getMessage(Locale.US, "000005");
		} finally {
			// Cleared in finally so the schema set above never stays on the thread for later
			// tests.
			Database.getInstance().clearLocalThreadSchema();
		}
		assertEquals("用户未登录或登录已失效", zh);
		assertNotEquals(zh, en);
		// The English text must hold only printable ASCII, space to tilde, which tells it apart
		// from the Chinese one.
		assertTrue(en.matches("[ -~]+"), en);
	}

	@Test
	void countFunCountsASetWithOrWithoutNulls() {
		SetWrapper set = new SetWrapper();
		set.v.addAll(Arrays.asList(1, 2, 3));
		// Three values and two nulls: CountFun gives 3 by default and 5 once includeNull is Y.
		set.nullCount = 2;
		CountFun fun = new CountFun();
		assertEquals(3, fun.execute(set));
		fun.addParameter("includeNull", "Y");
		assertEquals(5, fun.execute(set));
	}
}
