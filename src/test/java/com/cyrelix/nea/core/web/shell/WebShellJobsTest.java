/*
 * Runs the web shell commands one at a time through the shell helper, checking the code, message,
 * script or other fields of each result. Tests that change shared data put it back in finally
 * blocks. They delete inserted rows, write saved AD_COLUMN and AD_LIMITVALUE values back, and stop
 * the time capsule. The injected Redis template and log host configuration let the tests check
 * Redis keys and the host name the commands report.
 */
package com.cyrelix.nea.core.web.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lannolin.ws.log.configuration.ShellLogHostConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * One test per web shell command, run through Do as root (and as the normal user where the command allows it).
 */
class WebShellJobsTest extends ShellTestSupport {

	/**
	 * Reads the Redis keys that the uc and log commands write or remove.
	 */
	@Autowired
	private StringRedisTemplate redis;

	/**
	 * Source of the host name that "log -h list" and "limiting -h list" are expected to print.
	 */
	@Autowired
	private ShellLogHostConfig hostConfig;

	@Test
	void listNavigatesToTheTable() throws Exception {
		JSONObject ret = shell(rootToken, "ls users");
		assertEquals(0, ret.getInt("code"));
		// USERS has table id 1, which is the value passed to navigate.
		assertEquals("pc.navigate('1')", ret.getString("script"));
		// With no table argument, list reports a cmd-argument-error instead of navigating.
		assertEquals("cmd-argument-error: Table not set", message(shell(rootToken, "list")));
	}

	@Test
	void addOpensTheNewObjectForm() throws Exception {
		// -1 is the id given for a new, unsaved object.
		assertEquals("pc.fk(1,-1)", shell(rootToken, "add -t users").getString("script"));
	}

	@Test
	void openFindsTheObjectByIdOrAk() throws Exception {
		assertEquals("pc.fk(1,893)", shell(rootToken, "open -t users 893").getString("script"));
		// mo with the alternate key root finds the same object as id 893, since NAME is the USERS
		// alternate key.
		assertEquals("pc.fk(1,893)", shell(rootToken, "mo -t users root").getString("script"));
	}

	@Test
	void descListsTheColumns() throws Exception {
		JSONObject ret = shell(rootToken, "desc users");
		assertEquals(0, ret.getInt("code"));
		assertTrue(message(ret).contains("USERS") && message(ret).contains("AD_CLIENT_ID"), message(ret));
	}

	@Test
	void i18nExportsThenImports() throws Exception {
		File file = new File("target/test-nea/shellsync/zh_CN.properties").getAbsoluteFile();
		// Deleted first so that isFile proves the export created the file.
		file.delete();
		String opts = " bk -n message -l zh_CN -f " + file.getPath();
		JSONObject exp = shell(rootToken, "i18n -exp" + opts);
		assertEquals(0, exp.getInt("code"), message(exp));
		assertTrue(file.isFile());
		// Appended in ISO-8859-1, the encoding of .properties files, with a leading newline so the
		// key starts on its own line.
		Files.write(file.toPath(), "\nshellsync.i18n.key=shellsync\n".getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
		try {
			JSONObject imp = shell(rootToken, "i18n -imp" + opts);
			assertEquals(0, imp.getInt("code"), message(imp));
			// Read straight from AD_TRANS to prove the import wrote the key.
			assertEquals("shellsync", jdbc().queryForObject("SELECT TRANS FROM AD_TRANS WHERE KV = 'shellsync.i18n.key'", String.class));
			// -m merges: the MERGE of DatabaseMessageResourcesDao updates the key in place
			Files.write(file.toPath(), "\nshellsync.i18n.key=merged\n".getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
			// The file now holds the key twice; the later value is expected to win when importing
			// with -m.
			JSONObject merged = shell(rootToken, "i18n -imp" + opts + " -m");
			assertEquals(0, merged.getInt("code"), message(merged));
			assertEquals("merged", jdbc().queryForObject("SELECT TRANS FROM AD_TRANS WHERE KV = 'shellsync.i18n.key'", String.class));
		} finally {
			// Removes only the key this test added.
			jdbc().update("DELETE FROM AD_TRANS WHERE KV = 'shellsync.i18n.key'");
		}
	}

	@Test
	void metaTintsTheLimitValues() throws Exception {
		// Every INTERPRETER and CSSCLASS is saved first because the tint command may change any of
		// them. The finally block writes each saved value back by id.
		List<Map<String, Object>> columns = jdbc().queryForList("SELECT ID, INTERPRETER FROM AD_COLUMN");
		List<Map<String, Object>> values = jdbc().queryForList("SELECT ID, CSSCLASS FROM AD_LIMITVALUE");
		try {
			JSONObject ret = shell(rootToken, "meta -c tint force");
			assertEquals(0, ret.getInt("code"), message(ret));
			assertTrue(message(ret).startsWith("Updated"), message(ret));
			// At least one limit value must carry a CSS class after tinting.
			assertTrue(jdbc().queryForObject("SELECT COUNT(*) FROM AD_LIMITVALUE WHERE CSSCLASS IS NOT NULL", Integer.class) > 0);
		} finally {
			columns.forEach(c -> jdbc().update("UPDATE AD_COLUMN SET INTERPRETER = ? WHERE ID = ?", c.get("INTERPRETER"), c.get("ID")));
			values.forEach(v -> jdbc().update("UPDATE AD_LIMITVALUE SET CSSCLASS = ? WHERE ID = ?", v.get("CSSCLASS"), v.get("ID")));
		}
	}

	@Test
	void paramGetsSetsRemovesAndReloads() throws Exception {
		assertEquals("Done", message(shell(rootToken, "param -c set shellsync.param=42")));
		assertEquals("shellsync.param=42", message(shell(rootToken, "param -c get shellsync.param")));
		// rm sets the parameter to an empty string instead of deleting it.
		assertEquals("set shellsync.param to empty string", message(shell(rootToken, "param -c rm shellsync.param")));
		assertEquals("Done", message(shell(rootToken, "param -c reload")));
		assertTrue(message(shell(rootToken, "param -c get portal.*")).contains("portal.thumbnail_image_cmd"));
		// Without -c the param command fails with code -1.
		assertEquals(-1, shell(rootToken, "param get x").getInt("code"));
	}

	@Test
	void permTransformConvertsTheUiObjAndBacksItUp() throws Exception {
		// Deleted first in case an earlier run stopped before its cleanup. The GROUPPERM row goes
		// before the GROUPS row it refers to.
		jdbc().update("DELETE FROM GROUPPERM WHERE ID = 11001");
		jdbc().update("DELETE FROM GROUPS WHERE ID = 11001");
		jdbc().update("INSERT INTO GROUPS (ID, AD_CLIENT_ID, NAME, ISACTIVE) VALUES (11001, 37, 'shellsync_grp', 'Y')");
		// UIOBJ in the form the transform converts: a list of objects holding columnLinkStr, value
		// and desc.
		String old = "[{\"columnLinkStr\":\"C_RSYNC_DEMO.NAME\",\"value\":\"x\",\"desc\":\"y\"}]";
		jdbc().update("INSERT INTO GROUPPERM (ID, GROUPID, DIRECTORYID, PERMISSION, UIOBJ) VALUES (11001, 11001, 1401, 1, ?)", old);
		try {
			// The backup table name ends in today's date, so the expected name is built with the
			// same pattern.
			String bak = "GROUPPERM_BAK_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
			assertEquals("success bak table: " + bak, message(shell(rootToken, "perm transform -name shellsync_grp")));
			JSONObject uiobj2 = new JSONObject(jdbc().queryForObject("SELECT UIOBJ FROM GROUPPERM WHERE ID = 11001", String.class));
			// After conversion the old value sits at contains.valueList[0].
			assertEquals("x", uiobj2.getJSONObject("contains").getJSONArray("valueList").getString(0));
			// The backup keeps the UIOBJ as it was before the transform, keyed by GROUPPERMID.
			assertEquals(old, jdbc().queryForObject("SELECT UIOBJ FROM " + bak + " WHERE GROUPPERMID = 11001", String.class));
			// already converted: nothing left to do
			assertEquals("No group perm is found", message(shell(rootToken, "perm transform -name shellsync_grp")));
		} finally {
			jdbc().update("DELETE FROM GROUPPERM WHERE ID = 11001");
			jdbc().update("DELETE FROM GROUPS WHERE ID = 11001");
		}
	}

	@Test
	void tailShowsTheServerLog() throws Exception {
		JSONObject ret = shell(rootToken, "tail 5");
		assertEquals(0, ret.getInt("code"));
		assertTrue(message(ret).startsWith("<pre>"));
		// The reply also carries a download URL for the tail file.
		assertTrue(ret.getString("fileurl").startsWith("/servlets/binserv/GetFile?filename=tail"));
	}

	@Test
	void timeCapsuleStartsReportsBacksUpAndStops() throws Exception {
		// One product row and one user row, both id 11702, give the capsule data to back up.
		jdbc().update("INSERT INTO I_PRODUCT (ID, NAME, M_DIM1_ID, COLORS, ISACTIVE) VALUES (11702, 'tc_pdt', 1, 'red,blue', 'Y')");
		jdbc().update("INSERT INTO I_USER (ID, NAME, TRUENAME, AREA, ISACTIVE) VALUES (11702, 'tc_usr', 'TC User', 'north', 'Y')");
		try {
			assertEquals("TimeCapsule started", message(shell(rootToken, "tc -c start -t 5")));
			assertTrue(message(shell(rootToken, "tc -c status")).startsWith("TimeCapsule is running since"));
			JSONObject done = shell(rootToken, "tc -c done");
			assertTrue(message(done).startsWith("File is created: "), message(done));
			// The message ends with the path of the backup file, and that file must exist.
			assertTrue(new File(message(done).substring("File is created: ".length())).isFile());
		} finally {
			jdbc().update("DELETE FROM I_PRODUCT WHERE ID = 11702");
			jdbc().update("DELETE FROM I_USER WHERE ID = 11702");
			// Stopping in finally keeps a failed assertion from leaving the capsule running for
			// later tests.
			assertEquals("TimeCapsule stopped", message(shell(rootToken, "tc -c stop")));
		}
	}

	@Test
	void ucListsTokensKeepsSuCleansAndKills() throws Exception {
		// uc list renders an HTML table, and the user created in login appears in a cell.
		assertTrue(message(shell(rootToken, "uc list")).contains("<td>" + USER + "</td>"));
		String tokens = message(shell(rootToken, "uc token -user " + USER));
		// Tokens are shown masked: their first 8 characters followed by ****.
		assertTrue(tokens.contains(userToken.substring(0, 8) + "****"), tokens);
		assertEquals("Extended expire time to 2 days", message(shell(rootToken, "uc keep 2")));
		assertTrue(message(shell(rootToken, "uc keep list")).contains(rootToken.substring(0, 8) + "****"));
		// Days outside (1,30] are refused, so 31 gives this message.
		assertEquals("days value must be (1,30], current is 31", message(shell(rootToken, "uc keep 31")));
		assertTrue(message(shell(rootToken, "uc su -user " + USER)).contains("/console/#/home?token="));
		assertEquals("Success", message(shell(rootToken, "uc clean -user " + USER)));
		assertEquals("Success", message(shell(rootToken, "uc clean")));
		// kill reports the killed token, and afterwards the user's login info hash in Redis is
		// gone.
		assertTrue(message(shell(rootToken, "uc kill -user " + USER)).contains(userToken));
		assertNull(redis.opsForHash().get("lifecycle:user:login:info:basic:" + userToken, "basic"));
		assertEquals("No token is found", message(shell(rootToken, "uc token -user shellsync_nobody")));
	}

	@Test
	void logFollowsTheServerLogWithAPasscodeForANormalUser() throws Exception {
		// Reload first so that the host list includes the configured host.
		assertTrue(message(shell(rootToken, "log -h reload")).contains("host reload finished."));
		assertTrue(message(shell(rootToken, "log -h list")).contains(hostConfig.getHost()));
		JSONObject root = shell(rootToken, "log");
		assertEquals("serverLog", root.getString("component"));
		String wsToken = root.getString("wsToken");
		// Root gets a log session at once, and its ws token is stored in Redis under this key.
		assertTrue(redis.hasKey("portal:ws-log:session:" + wsToken));

		// A normal user is asked for a passcode instead; the expected texts are the program's own
		// messages.
		assertTrue(message(shell(userToken, "log")).contains("请输入授权码"));
		assertEquals("授权码过期或错误", message(shell(userToken, "log -p wrong")));
		assertEquals("仅管理员才能授权他人.", message(shell(userToken, "log -u " + USER + " -code")));
		// Only root may issue a passcode for a user. The message of this call is the code itself,
		// which the user then passes with -p.
		String passcode = message(shell(rootToken, "log -u " + USER + " -code"));
		JSONObject user = shell(userToken, "log -p " + passcode);
		// A valid passcode gives the user a WS- token as well.
		assertTrue(user.optString("wsToken").startsWith("WS-"), user.toString());
	}

	@Test
	void limitingListsTheHostsAndShowsTheirSettings() throws Exception {
		// Reloaded again because tests may run in any order.
		shell(rootToken, "log -h reload");
		assertTrue(message(shell(rootToken, "limiting -h list")).contains(hostConfig.getHost()));
		JSONObject info = shell(rootToken, "limiting -info -h " + hostConfig.getHost());
		assertEquals(0, info.getInt("code"), message(info));
		// An unknown host is refused with the program's own message, wrapped in pre.
		assertEquals("<pre>-h 参数异常，不在列表当中.</pre>", message(shell(rootToken, "limiting -info -h shellsync.nohost")));
		// Even without arguments, limiting answers with some text.
		assertFalse(message(shell(rootToken, "limiting")).isEmpty());
	}
}
