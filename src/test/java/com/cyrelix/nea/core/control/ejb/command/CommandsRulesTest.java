/*
 * Runs commands through the helpers of CommandsTestSupport as root, as the normal user "test" or
 * as a guest. It checks the code or message of each answer, then reads the program's tables with
 * jdbc() to see what was stored. Rows a test adds get unique names or fixed ids and are deleted at
 * its end, in finally blocks where the test adds them directly, so reruns don't collide. The
 * ObjectCreate and Import cases show that a reference given as TABLE_ID__NAME is matched by the
 * NAME of the referenced AD_TABLE row.
 */
package com.cyrelix.nea.core.control.ejb.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules the command jobs rest on: guest refusal, permission checks, the missing-table error, the
 * mistakes the commands check for, and how ObjectCreate and Import store records.
 */
class CommandsRulesTest extends CommandsTestSupport {

	@Test
	void guestsAreRefused() {
		// A guest is told apart by code: 1009 from a plain command and -1 from a misc command, so
		// each form is asserted on its own.
		assertEquals(1009, command(GUEST, "GetTablePermission", new JSONObject().put("table", "USERS").put("type", "sql")).getInt("code"));
		assertEquals(-1, misc(GUEST, "Whos", new JSONObject().put("users", new JSONArray().put(893)).put("attrs", new JSONArray().put("name"))).getInt("code"));
	}

	@Test
	void aNormalUserLacksThePermissionOfRootsCommands() {
		// Each of these root-only commands answers "no-permission" for "test", including a misc
		// command named by its full class name.
		assertEquals("no-permission", command(TEST, "ReloadSchema", new JSONObject()).getString("message"));
		assertEquals("no-permission", misc(TEST, "PermTreeListTemplates", new JSONObject()).getString("message"));
		assertEquals("no-permission", misc(TEST, "ExportQLC", new JSONObject().put("table", "USERS")).getString("message"));
		assertEquals("no-permission", misc(TEST, "cn.lannolin.leap.meta.cmd.BuildTable", new JSONObject().put("table", "USERS").put("category", 1)).getString("message"));
		assertEquals("no-permission", command(TEST, "ObjectCreate", new JSONObject().put("table", "AD_TAG").put("name", unique("t")).put("table_id", 1)).getString("message"));
		// GetTablePermission doesn't refuse the user; it answers a filter whose SQL holds the
		// always-false 1 != 1, so the user sees no rows of USERS.
		String sql = command(TEST, "GetTablePermission", new JSONObject().put("table", "USERS").put("type", "sql")).getJSONObject("result").getString("sql");
		assertTrue(sql.contains("1 != 1"), sql);
	}

	@Test
	void aNormalUserHasThePermissionOfHisGroup() {
		// User 900 is "test". The three rows give him a group with a permission on directory 703.
		// The finally block removes the permission and the link before the group they point to.
		jdbc().update("INSERT INTO GROUPS (ID, AD_CLIENT_ID, NAME, ISACTIVE) VALUES (11701, 37, 'perm_grp', 'Y')");
		jdbc().update("INSERT INTO GROUPUSER (ID, GROUPID, USERID) VALUES (11701, 11701, 900)");
		jdbc().update("INSERT INTO GROUPPERM (ID, GROUPID, DIRECTORYID, PERMISSION) VALUES (11701, 11701, 703, 3)");
		try {
			// With the group in place, the filter on M_PRODUCT no longer carries 1 != 1 and the
			// code is 0.
			JSONObject ret = command(TEST, "GetTablePermission", new JSONObject().put("table", "M_PRODUCT").put("type", "sql"));
			assertEquals(0, ret.getInt("code"), ret.toString());
			assertFalse(ret.getJSONObject("result").getString("sql").contains("1 != 1"), ret.toString());
		} finally {
			jdbc().update("DELETE FROM GROUPPERM WHERE ID = 11701");
			jdbc().update("DELETE FROM GROUPUSER WHERE ID = 11701");
			jdbc().update("DELETE FROM GROUPS WHERE ID = 11701");
		}
	}

	@Test
	void aMissingTableIsAnError() {
		// ExportQLC reports the missing table in English, while ObjectCreate and Import share a
		// message prefix, so only the start of their messages is compared.
		assertEquals("Check for table param which is not found", misc(ROOT, "ExportQLC", new JSONObject().put("table", "NO_SUCH")).getString("message"));
		assertTrue(command(ROOT, "ObjectCreate", new JSONObject().put("table", "NO_SUCH")).getString("message").startsWith("不存在该表"));
		assertTrue(command(ROOT, "Import", new JSONObject().put("table", "NO_SUCH")).getString("message").startsWith("不存在该表"));
	}

	@Test
	void theMistakesTheHandlersCheckFor() {
		// A templateId of 0 counts as missing.
		assertEquals("Internal Error: Missed templateId", misc(ROOT, "PermTreeListGroups", new JSONObject().put("table", "USERS").put("templateId", 0)).getString("message"));
		// An empty selection is refused before any export takes place.
		assertEquals("Please select at least one to export.", misc(ROOT, "com.cyrelix.nea.core.cmd.portal.ExportAdTableCmd",
				new JSONObject().put("query", new JSONObject().put("selection", new JSONArray()))).getString("message"));
		// SaveFavResult with only a name fails with code -1; the test doesn't pin its message.
		assertEquals(-1, command(ROOT, "SaveFavResult", new JSONObject().put("name", unique("fav"))).getInt("code"));
	}

	@Test
	void objectCreateResolvesAReferenceByItsAlternateKeyAndSetsTheOwner() {
		// unique appends the nanosecond clock in base 36 to "oc_", so a rerun doesn't meet a tag
		// left by an earlier one.
		String name = unique("oc");
		// The table name is given in lower case here, and TABLE_ID__NAME names the referenced
		// AD_TABLE row by its NAME instead of its id.
		JSONObject ret = command(ROOT, "ObjectCreate", new JSONObject().put("table", "ad_tag").put("name", name)
				.put("TABLE_ID__NAME", "GROUPS").put("css", "tag-blue"));
		assertEquals(0, ret.getInt("code"), ret.toString());
		// The join back to ad_table proves that the stored table_id is the id of the table whose
		// name was given.
		Map<String, Object> row = jdbc().queryForMap("select t.id, a.name tname, t.ownerid, t.hide from ad_tag t, ad_table a where a.id=t.table_id and t.name=?", name);
		assertEquals(ret.getInt("objectid"), ((Number) row.get("ID")).intValue());
		assertEquals("GROUPS", row.get("TNAME"));
		// 893 is root's id, so OWNERID is set to the calling user; HIDE is filled with "N"
		// although the request gave no value for it.
		assertEquals(893, ((Number) row.get("OWNERID")).intValue());
		assertEquals("N", row.get("HIDE"));
		jdbc().update("delete from ad_tag where name=?", name);
	}

	@Test
	void objectCreateRefusesAnUnknownReferenceAndAMissingValue() {
		// An unknown reference name is rejected with the value shown in parentheses. Leaving the
		// reference out fails on the empty table field.
		assertEquals("(NO_SUCH)不是表字段的合法数据", command(ROOT, "ObjectCreate", new JSONObject().put("table", "AD_TAG")
				.put("name", unique("oc")).put("TABLE_ID__NAME", "NO_SUCH")).getString("message"));
		assertEquals("表不能为空", command(ROOT, "ObjectCreate", new JSONObject().put("table", "AD_TAG").put("name", unique("oc"))).getString("message"));
	}

	@Test
	void importKeepsTheGoodRowsAndReportsTheBadOnes() {
		// Parallel JSON arrays describe the rows: index 0 of every array is row 1, so a goes with
		// USERS and b with NO_SUCH.
		String a = unique("im"), b = unique("im");
		JSONObject ret = command(ROOT, "Import", new JSONObject().put("table", "AD_TAG")
				.put("NAME", new JSONArray().put(a).put(b)).put("TABLE_ID__NAME", new JSONArray().put("USERS").put("NO_SUCH")));
		// One bad row makes the code -1, yet count shows that the good row was still stored.
		assertEquals(-1, ret.getInt("code"), ret.toString());
		assertEquals(1, ret.getInt("count"));
		JSONObject error = ret.getJSONArray("errors").getJSONObject(0);
		// Rows are counted from 1, so the failing second row is reported as 2.
		assertEquals(2, error.getInt("row"));
		// Only a exists afterwards, so the failed row left nothing behind.
		assertEquals(1, jdbc().queryForObject("select count(*) from ad_tag where name in (?, ?)", Integer.class, a, b));
		jdbc().update("delete from ad_tag where name=?", a);
	}

	@Test
	void importUpdatesTheRecordOfTheSameAlternateKeyWhenAsked() {
		String a = unique("im");
		// Both calls use the same name, so the second call meets the alternate key of the row the
		// first one made.
		JSONObject params = new JSONObject().put("table", "AD_TAG").put("NAME", new JSONArray().put(a)).put("TABLE_ID__NAME", new JSONArray().put("USERS"));
		int id = command(ROOT, "Import", params).getJSONArray("ids").getInt(0);
		// params.put changes the same object, so the second call sends the first call's values
		// plus CSS and the update flag. The same id coming back, together with the new css, shows
		// the row was updated rather than a second one inserted.
		JSONObject ret = command(ROOT, "Import", params.put("CSS", new JSONArray().put("tag-red")).put("update_on_unique_constraints", "Y"));
		assertEquals(id, ret.getJSONArray("ids").getInt(0), ret.toString());
		assertEquals("tag-red", jdbc().queryForObject("select css from ad_tag where name=?", String.class, a));
		jdbc().update("delete from ad_tag where name=?", a);
	}
}
