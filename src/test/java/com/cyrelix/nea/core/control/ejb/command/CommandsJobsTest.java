/*
 * Sends one command per test through command, misc or postForm of CommandsTestSupport, as ROOT or
 * TEST, and checks the code and result of the answer. Effects are checked where they land: rows
 * read by jdbc(), workbooks and scripts downloaded from the URLs the commands answer, and Redis.
 * Tests that change shared rows, schema column props, the server config or Redis undo the change
 * in finally, so later tests see the starting data.
 */
package com.cyrelix.nea.core.control.ejb.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.nea.core.schema.ColumnImpl;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.TableManager;

import java.io.ByteArrayInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import redis.clients.jedis.Jedis;

/**
 * One test per job of the commands (com.cyrelix.nea.core.control.ejb.command) and the CmdHandlers of
 * com.cyrelix.nea.core.cmd and cmd.portal, each through /servlets/binserv/Do of the started program.
 */
class CommandsJobsTest extends CommandsTestSupport {

	/**
	 * Saved queries of one name in ad_user_query; names come from unique, so a count of 1 means
	 * the command stored exactly one row.
	 */
	private int countQueries(String name) {
		return jdbc().queryForObject("select count(*) from ad_user_query where name=?", Integer.class, name);
	}

	/**
	 * queryForObject throws unless exactly one row matches, so this also fails on a missing or
	 * duplicated query.
	 */
	private int queryId(String name) {
		return jdbc().queryForObject("select id from ad_user_query where name=?", Integer.class, name);
	}

	/**
	 * Passing a URI keeps the URL, query string included, from being expanded as a template and
	 * encoded a second time.
	 */
	private ResponseEntity<byte[]> download(String url) {
		return rest.exchange(java.net.URI.create(rest.getRootUri() + url), HttpMethod.GET, new HttpEntity<>(headers(ROOT, MediaType.APPLICATION_JSON)), byte[].class);
	}

	@Test
	void saveFavResultAndDelFavResult() {
		String name = unique("fav");
		// The saved query must exist once; DelFavResult with its id in chks must remove it.
		JSONObject saved = command(ROOT, "SaveFavResult",
				new JSONObject().put("accepterid", "893").put("name", name).put("json", "{\"table\":\"USERS\"}"));
		assertEquals(0, saved.getInt("code"), saved.toString());
		assertEquals(1, countQueries(name));
		assertEquals(0, command(ROOT, "DelFavResult", new JSONObject().put("chks", new JSONArray().put(queryId(name)))).getInt("code"));
		assertEquals(0, countQueries(name));
	}

	@Test
	void saveFavSearchAndDelFavSearch() {
		String name = unique("favs");
		// qlcid is sent as the text 7 and must be stored as the number 7.
		assertEquals(0, command(ROOT, "SaveFavSearch", new JSONObject().put("table", "1").put("qlcid", "7")
				.put("xml", "<q/>").put("name", name)).getInt("code"));
		assertEquals(7, jdbc().queryForObject("select qlcid from ad_user_query where name=?", Integer.class, name));
		assertEquals(0, command(ROOT, "DelFavSearch", new JSONObject().put("chks", new JSONArray().put(queryId(name)))).getInt("code"));
		assertEquals(0, countQueries(name));
	}

	@Test
	void getTransThenSetTrans() {
		// A unique English text for transKey ad_tag.aklist must come back from GetTrans for
		// AD_TAG; the ad_trans rows are deleted in finally.
		String text = unique("Rule list");
		try {
			JSONObject set = command(ROOT, "SetTrans", new JSONObject().put("param", new JSONObject()
					.put("table", new JSONObject()).put("action", new JSONObject())
					.put("column", new JSONObject().put("rowData", new JSONArray()
							.put(new JSONObject().put("transKey", "ad_tag.aklist").put("en_US", text))))));
			assertEquals(0, set.getInt("code"), set.toString());
			JSONArray rows = command(ROOT, "GetTrans", new JSONObject().put("param", new JSONObject().put("tableName", "AD_TAG")))
					.getJSONObject("result").getJSONObject("column").getJSONArray("rowData");
			assertTrue(rows.toString().contains("\"en_US\":\"" + text + "\""), rows.toString());
		} finally {
			jdbc().update("delete from ad_trans where kv='ad_tag.aklist'");
		}
	}

	@Test
	void setTransKeepsTheTranslationsOfLanguagesLeftOut() {
		try {
			// The key is set in zh_CN and en_US, then only en_US is sent again; the row with
			// b_language_id 1 must keep the zh_CN text while the row with id 2 gets Rules.
			command(ROOT, "SetTrans", new JSONObject().put("param", new JSONObject().put("table", new JSONObject()).put("action", new JSONObject())
					.put("column", new JSONObject().put("rowData", new JSONArray()
							.put(new JSONObject().put("transKey", "ad_tag.aklist").put("zh_CN", "规则").put("en_US", "Rule"))))));
			JSONObject set = command(ROOT, "SetTrans", new JSONObject().put("param", new JSONObject().put("table", new JSONObject()).put("action", new JSONObject())
					.put("column", new JSONObject().put("rowData", new JSONArray()
							.put(new JSONObject().put("transKey", "ad_tag.aklist").put("en_US", "Rules"))))));
			assertEquals(0, set.getInt("code"), set.toString());
			assertEquals("规则", jdbc().queryForObject("select trans from ad_trans where kv='ad_tag.aklist' and b_language_id=1", String.class));
			assertEquals("Rules", jdbc().queryForObject("select trans from ad_trans where kv='ad_tag.aklist' and b_language_id=2", String.class));
		} finally {
			jdbc().update("delete from ad_trans where kv='ad_tag.aklist'");
		}
	}

	@Test
	void getTablePermission() {
		// With type ids, the answer must list the ids ROOT may reach in USERS, 893 among them.
		JSONObject result = command(ROOT, "GetTablePermission", new JSONObject().put("table", "USERS").put("type", "ids"))
				.getJSONObject("result");
		assertTrue(result.getJSONArray("ids").toList().contains(893), result.toString());
	}

	@Test
	void getTableSecurity() {
		// ROOT gets no security filter on USERS, while TEST gets one holding 1=0, which matches no
		// row.
		JSONObject ret = command(ROOT, "GetTableSecurity", new JSONObject().put("data", new JSONObject().put("table", "USERS")));
		assertEquals(0, ret.getJSONObject("data").getJSONArray("security").length(), ret.toString());
		JSONObject test = command(TEST, "GetTableSecurity", new JSONObject().put("data", new JSONObject().put("table", "USERS")));
		assertTrue(test.getJSONObject("data").getJSONArray("security").toString().contains("1=0"), test.toString());
	}

	@Test
	void getTableTemplate() {
		// The template answer names the import servlet and a file URL ending in AD_TAG.xlsx.
		JSONObject result = command(ROOT, "GetTableTemplate", new JSONObject().put("table", "AD_TAG")).getJSONObject("result");
		assertEquals("/servlets/binserv/ImportTableTemplate", result.getString("importUrl"));
		assertTrue(result.getString("url").endsWith("AD_TAG.xlsx"), result.toString());
	}

	@Test
	void reloadSchema() {
		// A forced reload must answer code 0 and a message that starts with the reload notice.
		JSONObject ret = command(ROOT, "ReloadSchema", new JSONObject().put("args", "force"));
		assertEquals(0, ret.getInt("code"), ret.toString());
		assertTrue(ret.getString("message").startsWith("完成数据定义重新加载"), ret.toString());
	}

	@Test
	void showLog() {
		int usersId = jdbc().queryForObject("select id from ad_table where name='USERS'", Integer.class);
		// ShowLog answers its log as JSON text inside message: two entries for user 893, the first
		// named root and listing TRUENAME as its first changed column.
		JSONArray result = new JSONObject(command(ROOT, "ShowLog", new JSONObject().put("tableId", String.valueOf(usersId))
				.put("id", "893")).getString("message")).getJSONArray("result");
		assertEquals(2, result.length(), result.toString());
		assertEquals("root", result.getJSONObject(0).getString("name"));
		assertEquals("TRUENAME", result.getJSONObject(0).getJSONArray("info").getJSONObject(0).getString("column"));
	}

	@Test
	void uNoteRead() {
		// A fresh UNREAD note of user 893; U_Note_Read must turn its docstatus to READ.
		int id = jdbc().queryForObject("select get_sequences('u_note') from dual", Integer.class);
		jdbc().update("insert into u_note (id, user_id, docstatus, ownerid) values (?, 893, 'UNREAD', 893)", id);
		assertEquals(0, command(ROOT, "U_Note_Read", new JSONObject().put("noteid", String.valueOf(id))).getInt("code"));
		assertEquals("READ", jdbc().queryForObject("select docstatus from u_note where id=?", String.class, id));
	}

	@Test
	void jsonObjectCreateImportsTheRowsKeptInRedis() {
		String key = unique("cmdtags"), a = unique("qa_a"), b = unique("qa_b");
		// Rows kept as a JSON array in Redis database 1 under the key the command is expected to
		// read; the rows use Chinese column descriptions as keys, and the second row gives no css.
		String redisKey = "qa:src:test:resources:data:" + key;
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(1);
			jedis.set(redisKey, new JSONArray().put(new JSONObject().put("名称", a).put("表", "USERS").put("样式", "tag-red"))
					.put(new JSONObject().put("名称", b).put("表", "GROUPS")).toString());
		}
		// the Redis of the data is a setting of the server, not of the request
		Database.getInstance().getConfig(null).set("qa.redis.host", "127.0.0.1");
		try {
			LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
			form.add("command", "JSONObjectCreate");
			form.add("datas", new JSONObject().put("key", key).put("table", "AD_TAG").toString());
			// The second data item names a key with nothing in Redis, so the whole request must
			// answer -1 with that message, while the rows of the first key must still be in
			// ad_tag.
			form.add("datas", new JSONObject().put("key", unique("none")).put("table", "AD_TAG").toString());
			JSONObject ret = postForm(ROOT, form);
			assertEquals(-1, ret.getInt("code"), ret.toString());
			assertTrue(ret.getString("message").contains("数据不存在"), ret.toString());
			assertEquals("tag-red", jdbc().queryForObject("select t.css from ad_tag t, ad_table a where t.table_id=a.id and a.name='USERS' and t.name=?", String.class, a));
			assertEquals(1, jdbc().queryForObject("select count(*) from ad_tag t, ad_table a where t.table_id=a.id and a.name='GROUPS' and t.name=?", Integer.class, b));
			// one data item alone
			LinkedMultiValueMap<String, String> one = new LinkedMultiValueMap<>();
			one.add("command", "JSONObjectCreate");
			one.add("datas", new JSONObject().put("key", key).put("table", "AD_TAG").toString());
			// Sent alone, the first item must succeed even though its rows were imported above.
			assertEquals(0, postForm(ROOT, one).getInt("code"));
		} finally {
			// Removes the config setting, the Redis key and both tags, so a failed run leaves
			// nothing behind.
			Database.getInstance().getConfig(null).getProperties().remove("qa.redis.host");
			try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
				jedis.select(1);
				jedis.del(redisKey);
			}
			jdbc().update("delete from ad_tag where name in (?, ?)", a, b);
		}
	}

	@Test
	void monitorEntranceNeedsTheMonitorPlugin() {
		// Without the monitor plugin the command must fail with a message that names the missing
		// command class.
		JSONObject ret = command(ROOT, "MonitorEntrance", new JSONObject());
		assertEquals(-1, ret.getInt("code"));
		assertTrue(ret.getString("message").contains("com.cyrelix.nea.command.MonitorCommand"), ret.toString());
	}

	@Test
	void whoami() {
		// ROOT is user 893 and must be reported as admin.
		JSONObject result = misc(ROOT, "Whoami", new JSONObject()).getJSONObject("result");
		assertEquals(893, result.getInt("id"));
		assertTrue(result.getBoolean("admin"));
	}

	@Test
	void whos() {
		// Two user ids and two attributes must give two users, user 900 named test with its email.
		JSONArray users = misc(ROOT, "Whos", new JSONObject().put("users", new JSONArray().put(893).put(900))
				.put("attrs", new JSONArray().put("name").put("email"))).getJSONObject("result").getJSONArray("users");
		assertEquals(2, users.length());
		assertTrue(users.toString().contains("\"name\":\"test\"") && users.toString().contains("test@example.com"), users.toString());
	}

	@Test
	void exportQLCWritesTheListOfAQueryListConfigAsXlsx() throws Exception {
		// The qlc_users_brief list must export three columns and, counting the header, at least
		// three rows.
		JSONObject ret = misc(ROOT, "ExportQLC", new JSONObject().put("table", "USERS").put("qlcid", "qlc_users_brief"));
		ResponseEntity<byte[]> file = download(ret.getJSONObject("result").getString("url"));
		assertEquals(200, file.getStatusCodeValue());
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file.getBody()))) {
			Row header = wb.getSheetAt(0).getRow(0);
			assertEquals(3, header.getLastCellNum());
			assertTrue(wb.getSheetAt(0).getLastRowNum() >= 2);
		}
		// columns named in the request above the user's security grade (root: 20) are left out
		ColumnImpl email = (ColumnImpl) TableManager.getInstance().getColumn("USERS.EMAIL");
		email.setJSONProps(new JSONObject().put("sgrade", 30));
		try {
			ret = misc(ROOT, "ExportQLC", new JSONObject().put("table", "USERS").put("columns", new JSONArray().put("NAME").put("EMAIL")));
			try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(download(ret.getJSONObject("result").getString("url")).getBody()))) {
				assertEquals(1, wb.getSheetAt(0).getRow(0).getLastCellNum());
			}
		} finally {
			email.setJSONProps((JSONObject) null);
		}
	}

	@Test
	void exportQLCKeepsTextStartingWithAMinusAsItIs() throws Exception {
		// A truename that starts with a minus for user 900, restored in finally.
		jdbc().update("update users set truename='-Test user' where id=900");
		try {
			JSONObject ret = misc(ROOT, "ExportQLC", new JSONObject().put("table", "USERS").put("qlcid", "qlc_users_brief"));
			ResponseEntity<byte[]> file = download(ret.getJSONObject("result").getString("url"));
			try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file.getBody()))) {
				Sheet sheet = wb.getSheetAt(0);
				int minus = 0;
				// Starts at row 1 to skip the header; only the cell of the minus text may be
				// quote-prefixed, and exactly one such cell is expected.
				for (int r = 1; r <= sheet.getLastRowNum(); r++) {
					Cell cell = sheet.getRow(r).getCell(1);
					if (cell.getStringCellValue().endsWith("Test user")) {
						assertEquals("-Test user", cell.getStringCellValue());
						assertTrue(cell.getCellStyle().getQuotePrefixed());
						minus++;
					} else {
						assertFalse(cell.getCellStyle().getQuotePrefixed(), cell.getStringCellValue());
					}
				}
				assertEquals(1, minus);
			}
		} finally {
			jdbc().update("update users set truename='Test user' where id=900");
		}
	}

	@Test
	void permTreeListGroups() {
		// templateId -1 must still list rows, with admin as a group, and column definitions.
		JSONObject result = misc(ROOT, "PermTreeListGroups", new JSONObject().put("table", "USERS").put("templateId", -1))
				.getJSONObject("result");
		assertTrue(result.getJSONArray("rowData").toString().contains("\"group\":[\"admin\"]"), result.toString());
		assertTrue(result.getJSONArray("columnDefs").length() > 0);
	}

	@Test
	void permTreeListTemplates() {
		// The first template must be named default.
		JSONArray result = misc(ROOT, "PermTreeListTemplates", new JSONObject()).getJSONArray("result");
		assertEquals("default", result.getJSONObject(0).getString("name"));
	}

	@Test
	void exportCmdsWriteTheScriptsOfTheSelectedRows() {
		// Each entry is a handler class name under cmd.portal, the JSON selection of ids, and a
		// text its script must contain.
		String[][] cmds = { { "ExportAdTableCmd", "[701]", "INSERT INTO AD_TABLE" }, { "ExportAdSingleColCmd", "[702,703]", "INSERT INTO AD_COLUMN" },
				{ "ExportAdActionCmd", "[1,2]", "INSERT INTO AD_ACTION" }, { "ExportAdParamCmd", "[101,102]", "INSERT INTO AD_PARAM" },
				{ "ExportAdSqlAllCmd", "[701]", "INSERT INTO AD_SQL" }, { "ExportAdSqlDeltaCmd", "[701]", "AD_SQL" },
				{ "ExportDbTableCmd", "[701]", "CREATE TABLE AD_TAG" } };
		for (String[] c : cmds) {
			JSONObject ret = misc(ROOT, "com.cyrelix.nea.core.cmd.portal." + c[0], new JSONObject()
					.put("query", new JSONObject().put("selection", new JSONArray(c[1]))));
			String js = ret.getJSONObject("result").getString("message");
			// The message is script text with the file URL in quotes; the URL runs from /servlets/
			// to the last single quote.
			String url = js.substring(js.indexOf("/servlets/"), js.lastIndexOf('\''));
			ResponseEntity<byte[]> file = download(url);
			// A null body means the download failed; the message names the command, status and
			// URL.
			assertTrue(file.getBody() != null, c[0] + ": " + file.getStatusCode() + " " + url);
			String script = new String(file.getBody(), java.nio.charset.StandardCharsets.UTF_8);
			assertTrue(script.contains(c[2]), c[0] + ": " + script);
		}
	}
}
