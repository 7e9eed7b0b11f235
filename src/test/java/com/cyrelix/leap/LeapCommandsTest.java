/*
 * Runs the leap command handlers through misc of LeapTestSupport, naming each handler by P plus
 * its relative class name, and checks the code and result of each answer. Effects are checked
 * again where they land: ad_tag and d_component rows by SQL, search history keys in Redis, and
 * exported workbooks read back with POI. Private helpers build filter XML, the d_component header,
 * xlsx files and the multipart post to ImportDashboard. Tests rely on rows they take as given,
 * such as user 893, tags 51 and 52 and orders 31 and 32; rows they add get a nanoTime suffix or
 * are deleted in finally.
 */
package com.cyrelix.leap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The leap commands through /servlets/binserv/Do (MiscCmd with the handler's full class name).
 */
class LeapCommandsTest extends LeapTestSupport {

	/**
	 * Used only to seed a search history key and to check that DeleteSearchHistory removed it.
	 */
	@Autowired
	private StringRedisTemplate redis;

	/**
	 * Package prefix of the handler classes; each command name below is P plus the handler's
	 * relative class name.
	 */
	private static final String P = "cn.lannolin.leap.";

	/**
	 * The filter XML the tag commands take: a fixed desc and the text of an Expression on the
	 * column link with the condition, such as AD_TAG.CSS with =tag-red.
	 */
	private static String filterXML(String clink, String condition) {
		return "<filter><desc>t</desc>" + new Expression(new ColumnLink(clink), condition).toString() + "</filter>";
	}

	@Test
	void getTagConfListsTheCssValues() {
		// Exactly three css entries are expected, the first with value tag-red.
		JSONArray css = misc(P + "tag.cmd.GetTagConf", new JSONObject()).getJSONObject("result").getJSONArray("cssList");
		assertEquals(3, css.length());
		assertEquals("tag-red", css.getJSONObject(0).getString("value"));
	}

	@Test
	void listTagsGivesTheTagsOfATableAndNeedsATable() {
		JSONObject ret = misc(P + "tag.cmd.ListTags", new JSONObject().put("tagTable", "users")).getJSONObject("result");
		// The first entry of orders must name active_users and root_user but not tshirts; without
		// tagTable or refColumn the command must fail with code -1 and that message.
		String frequent = ret.getJSONArray("orders").getJSONObject(0).toString();
		assertTrue(frequent.contains("active_users") && frequent.contains("root_user"), frequent);
		assertFalse(frequent.contains("tshirts"), frequent);
		JSONObject bad = misc(P + "tag.cmd.ListTags", new JSONObject());
		assertEquals(-1, bad.getInt("code"));
		assertEquals("Need tagTable or refColumn", bad.getString("message"));
	}

	@Test
	void parseTagsFiltersTheTagsAndRefusesAnInvalidFilter() {
		// Filtering the tags of users on css tag-red keeps root_user and drops active_users; a
		// filter of {} that is no filter XML must give -1.
		JSONArray tags = misc(P + "tag.cmd.ParseTags", new JSONObject().put("maintable", "users")
				.put("filter", filterXML("AD_TAG.CSS", "=tag-red"))).getJSONObject("result").getJSONArray("tags");
		assertTrue(tags.toString().contains("root_user"), tags.toString());
		assertFalse(tags.toString().contains("active_users"), tags.toString());
		JSONObject bad = misc(P + "tag.cmd.ParseTags", new JSONObject().put("maintable", "users").put("filter", "{}"));
		assertEquals(-1, bad.getInt("code"));
	}

	@Test
	void getItemsEvaluatesATagAndFailsOnAnUnknownTag() {
		// Tag 51 must evaluate to ids that include 893, and the unknown tag 99999 to code -1.
		JSONArray ids = misc(P + "tag.cmd.GetItems", new JSONObject().put("tagId", 51)).getJSONObject("result").getJSONArray("ids");
		assertTrue(ids.toList().contains(893), ids.toString());
		assertEquals(-1, misc(P + "tag.cmd.GetItems", new JSONObject().put("tagId", 99999)).getInt("code"));
	}

	@Test
	void saveItemsStoresTheItemsAndTheItemTagsOfATag() {
		// Saving tag 52 with createLog must store one item; item 893 must then list root_user
		// among its tags, an unknown table gives -1, and the user test, who may not read USERS,
		// gets no-permission.
		JSONObject saved = misc(P + "tag.cmd.SaveItems", new JSONObject().put("tagId", 52).put("createLog", true));
		assertEquals(1, saved.getJSONObject("result").getInt("count"), saved.toString());
		JSONArray tags = misc(P + "tag.cmd.GetItemTags", new JSONObject().put("tagTable", "users").put("itemId", 893))
				.getJSONObject("result").getJSONArray("tags");
		assertTrue(tags.toString().contains("root_user"), tags.toString());
		assertEquals(-1, misc(P + "tag.cmd.GetItemTags", new JSONObject().put("tagTable", "no_such").put("itemId", 1)).getInt("code"));
		// test may not read USERS
		assertEquals("no-permission", misc("test", P + "tag.cmd.GetItemTags", new JSONObject().put("tagTable", "users").put("itemId", 893)).getString("message"));
	}

	@Test
	void saveItemsByTriggerRefreshesTheTagsOfATriggerType() {
		// The first refresh of the daily trigger must succeed; a trigger type with no tags gives
		// count 0, not an error.
		JSONObject ret = misc(P + "tag.cmd.SaveItemsByTrigger", new JSONObject().put("triggerType", "daily"));
		assertEquals(0, ret.getInt("code"), ret.toString());
		// refreshed within the hour (sysdate-1/24): not again
		assertEquals(0, misc(P + "tag.cmd.SaveItemsByTrigger", new JSONObject().put("triggerType", "daily"))
				.getJSONObject("result").getInt("count"));
		assertEquals(0, misc(P + "tag.cmd.SaveItemsByTrigger", new JSONObject().put("triggerType", "none_such"))
				.getJSONObject("result").getInt("count"));
	}

	@Test
	void addTagCreatesATagAndRefusesAnUnknownTable() throws Exception {
		// The nanoTime suffix keeps the tag name unique over runs; the returned id is checked
		// against the ad_tag row, and an unknown table must give -1.
		String name = "tag_" + System.nanoTime();
		JSONObject ret = misc(P + "tag.cmd.AddTag", new JSONObject().put("table", "m_product").put("tagName", name)
				.put("css", "tag-blue").put("filter", filterXML("M_PRODUCT.NAME", "=PANTS")));
		assertEquals(0, ret.getInt("code"), ret.toString());
		int id = ret.getJSONObject("result").getInt("id");
		assertEquals(name, QueryEngine.getInstance().doQueryOne("select name from ad_tag where id=?", new Object[] { id }));
		assertEquals(-1, misc(P + "tag.cmd.AddTag", new JSONObject().put("table", "no_such").put("tagName", name + "x")
				.put("filter", filterXML("M_PRODUCT.NAME", "=PANTS"))).getInt("code"));
	}

	@Test
	void searchFormConfAndDeleteSearchHistory() {
		// A click row for table id 612 with sysdate makes that table one the user opened lately,
		// so the form conf must list I_USER.
		jdbc().update("insert into u_clk (id, ad_table_id, logtime, user_id) values (get_sequences('u_clk'), 612, sysdate, 893)");
		JSONObject conf = misc(P + "search.cmd.GetSearchFormConf", new JSONObject());
		assertEquals(0, conf.getInt("code"), conf.toString());
		// the tables the user opened lately are listed
		assertTrue(conf.getJSONObject("result").getJSONArray("list").toString().contains("\"table\":\"I_USER\""), conf.toString());
		// Key built as the command is expected to build it: user 893, default schema and the
		// lowercase column link. A value is pushed first so that hasKey being false proves
		// DeleteSearchHistory removed it; without clink the command gives -1.
		String key = "portal:soc:893:" + com.cyrelix.nea.core.schema.Database.getInstance().getDefaultSchema() + ":users.name:recent";
		redis.opsForList().leftPush(key, "root");
		assertEquals(0, misc(P + "search.cmd.DeleteSearchHistory", new JSONObject().put("clink", "USERS.NAME")).getInt("code"));
		assertFalse(redis.hasKey(key));
		assertEquals(-1, misc(P + "search.cmd.DeleteSearchHistory", new JSONObject()).getInt("code"));
	}

	@Test
	void sizeMatrixLoadsTheRowsOfAnOrderAndNeedsAnId() {
		// Order 31 must load three rows, and a request without id must give -1.
		JSONObject ret = misc(P + "size.cmd.LoadData", new JSONObject().put("table", "b_so").put("id", 31));
		JSONArray data = ret.getJSONObject("result").getJSONArray("data");
		assertEquals(3, data.length(), ret.toString());
		JSONObject bad = misc(P + "size.cmd.LoadData", new JSONObject().put("table", "b_so"));
		assertEquals(-1, bad.getInt("code"));
	}

	@Test
	void sizeMatrixLoadsAnItemWhoseSizeIsNotChosenYet() {
		// Order 39 with one item of product 21 and no size yet; the loaded row must carry p 21 and
		// an s array of one entry. The finally block deletes the item before the order it refers
		// to.
		jdbc().update("insert into b_so (id, ad_client_id, docno, isactive, creationdate, modifieddate, ownerid, modifierid) values (39, 37, 'SO009', 'Y', sysdate, sysdate, 893, 893)");
		jdbc().update("insert into b_soitem (id, b_so_id, m_product_id, creationdate, modifieddate) values (49, 39, 21, sysdate, sysdate)");
		try {
			JSONObject ret = misc(P + "size.cmd.LoadData", new JSONObject().put("table", "b_so").put("id", 39));
			assertEquals(0, ret.getInt("code"), ret.toString());
			JSONObject row = ret.getJSONObject("result").getJSONArray("data").getJSONObject(0);
			assertEquals(21, row.getInt("p"));
			assertEquals(1, row.getJSONArray("s").length(), row.toString());
		} finally {
			jdbc().update("delete from b_soitem where id=49");
			jdbc().update("delete from b_so where id=39");
		}
	}

	@Test
	void sizeMatrixExportsAnXlsx() {
		// Exporting order 32 as a template must give a file URL under the Download servlet.
		JSONObject ret = misc(P + "size.cmd.Export", new JSONObject().put("table", "b_so").put("id", 32).put("template", true));
		assertTrue(ret.getJSONObject("result").getString("fileurl").startsWith("/servlets/binserv/Download?filename="), ret.toString());
	}

	@Test
	void sizeMatrixSaveGridNeedsItsFilters() {
		// table and id at the top level are not enough: without a filters object SaveGrid gives
		// -1, while filters with an empty cells array give 0.
		JSONObject ret = misc(P + "size.cmd.SaveGrid", new JSONObject().put("table", "b_so").put("id", 32));
		assertEquals(-1, ret.getInt("code"));
		assertEquals(0, misc(P + "size.cmd.SaveGrid", new JSONObject().put("filters", new JSONObject().put("table", "b_so").put("id", 32))
				.put("cells", new JSONArray())).getInt("code"));
	}

	@Test
	void exportDashboardGivesTheSheetThatImportDashboardMergesBack() throws Exception {
		Table table = TableManager.getInstance().getTable("d_component");
		// Round trip: two components are imported, exported by their ids, one cell is changed in
		// the downloaded workbook, and the file is imported again with merge on.
		String name = "exp_" + System.nanoTime();
		assertEquals(0, importDashboard(table.getId(), header(table), name).getInt("code"));
		JSONArray ids = QueryEngine.getInstance().doQueryJSONArray("select id from d_component where name like ? order by name", new Object[] { name + "%" });
		JSONObject ret = misc(P + "exportandimport.ExportDashboard", new JSONObject().put("query", new JSONObject().put("selection", ids)));
		String url = ret.getJSONObject("result").getString("url");
		// The download is authorized by a ROOT token appended to the URL the export answered.
		byte[] file = rest.getForObject(url + "&token=" + token(ROOT), byte[].class);
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file))) {
			XSSFSheet sheet = wb.getSheetAt(0);
			List<String> cells = new ArrayList<>();
			sheet.getRow(0).forEach(c -> cells.add(c.getStringCellValue()));
			assertEquals(header(table), cells);
			// Row 2 is the second data row under the header; its cell 1 holds the table name, and
			// cell 3 gets the new value.
			assertEquals("B_SOITEM", sheet.getRow(2).getCell(1).getStringCellValue());
			sheet.getRow(2).createCell(3).setCellValue("pie");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			wb.write(out);
			file = out.toByteArray();
		}
		JSONObject merged = importDashboard(table.getId(), file, true);
		assertEquals(0, merged.getInt("code"), merged.toString());
		// With merge on, only the changed cell lands: name1 keeps a null charttype, name2 gets
		// pie, and both keep table_id 705, the id stored for B_SOITEM.
		assertEquals("[[\"" + name + "1\",705,null],[\"" + name + "2\",705,\"pie\"]]", QueryEngine.getInstance()
				.doQueryJSONArray("select name, table_id, charttype from d_component where name like ? order by name", new Object[] { name + "%" }).toString());
	}

	@Test
	void importDashboardInsertsABoardWithTheIdsOfItsComponents() throws Exception {
		Table table = TableManager.getInstance().getTable("d_component");
		String name = "board_" + System.nanoTime();
		// The board's props point to a component by id 0 and label name plus c; after import the
		// id must be the real id of the component row with that label.
		JSONObject props = new JSONObject().put("components", new JSONArray().put(new JSONObject().put("innerComponent", new JSONObject().put("id", 0).put("label", name + "c"))));
		// The board row fills six cells, props last; the component row only the first three.
		byte[] file = xlsx(header(table), new String[] { name + "b", "B_SOITEM", "\u770b\u677f", "", "", props.toString() },
				new String[] { name + "c", "B_SOITEM", "chart" });
		JSONObject ret = importDashboard(table.getId(), file, false);
		assertEquals(0, ret.getInt("code"), ret.toString());
		// imported again, the board stays one, as its components do
		assertEquals(0, importDashboard(table.getId(), file, false).getInt("code"));
		// The second import of the same file must leave one board row, not insert another.
		assertEquals(1, ((Number) QueryEngine.getInstance().doQueryOne("select count(*) from d_component where name = ?", new Object[] { name + "b" })).intValue());
		Object id = QueryEngine.getInstance().doQueryOne("select id from d_component where name = ?", new Object[] { name + "c" });
		JSONObject board = new JSONObject(QueryEngine.getInstance().doQueryString("select props from d_component where name = ?", new Object[] { name + "b" }));
		assertEquals(((Number) id).intValue(), board.getJSONArray("components").getJSONObject(0).getJSONObject("innerComponent").getInt("id"));
	}

	@Test
	void importDashboardImportsTheComponentsOfASheetAndChecksItsHeader() throws Exception {
		Table table = TableManager.getInstance().getTable("d_component");
		List<String> header = header(table);
		String name = "comp_" + System.nanoTime();
		JSONObject ok = importDashboard(table.getId(), header, name);
		assertEquals(0, ok.getInt("code"), ok.toString());
		// the table named in the second column is stored by its id
		assertEquals("[[\"" + name + "1\",705,\"chart\"],[\"" + name + "2\",705,\"chart\"]]", QueryEngine.getInstance()
				.doQueryJSONArray("select name, table_id, comptype from d_component where name like ? order by name", new Object[] { name + "%" }).toString());
		// A header with its first cell changed must be refused with that message, and none of the
		// rows under it may be inserted.
		List<String> wrong = new ArrayList<>(header);
		wrong.set(0, "wrong");
		JSONObject bad = importDashboard(table.getId(), wrong, name + "b");
		assertEquals("table header is not current", bad.getString("message"));
		assertEquals(0, ((Number) QueryEngine.getInstance().doQueryOne("select count(*) from d_component where name like ?",
				new Object[] { name + "b%" })).intValue());
	}

	@Test
	void importDashboardReadsTheHeaderFromTheRowGiven() throws Exception {
		Table table = TableManager.getInstance().getTable("d_component");
		String name = "hdr_" + System.nanoTime();
		// a title row above the header
		byte[] file = xlsx(Arrays.asList("components"), header(table).toArray(new String[0]), new String[] { name, "B_SOITEM", "chart" });
		JSONObject ret = importDashboard(table.getId(), file, false, 1);
		assertEquals(0, ret.getInt("code"), ret.toString());
		assertEquals(1, ((Number) QueryEngine.getInstance().doQueryOne("select count(*) from d_component where name = ?", new Object[] { name })).intValue());
	}

	/**
	 * The header the import checks: the descriptions in Locale.CHINA of the columns that
	 * getColumns gives for these arguments, in that order.
	 */
	private static List<String> header(Table table) {
		List<String> header = new ArrayList<>();
		for (Object c : table.getColumns(new int[] { 1 }, false, Integer.MAX_VALUE)) {
			header.add(((Column) c).getDescription(Locale.CHINA));
		}
		return header;
	}

	private JSONObject importDashboard(int tableId, List<String> header, String name) throws Exception {
		// name + 1 is string concatenation, so the two rows are named, for comp_5, comp_51 and
		// comp_52.
		return importDashboard(tableId, xlsx(header, new String[] { name + 1, "B_SOITEM", "chart" }, new String[] { name + 2, "B_SOITEM", "chart" }), false);
	}

	/**
	 * The header goes to row 0 and rows[r] to row r + 1; cells are text only.
	 */
	private static byte[] xlsx(List<String> header, String[]... rows) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet sheet = wb.createSheet();
			Row h = sheet.createRow(0);
			for (int i = 0; i < header.size(); i++) {
				h.createCell(i).setCellValue(header.get(i));
			}
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r + 1);
				for (int i = 0; i < rows[r].length; i++) {
					row.createCell(i).setCellValue(rows[r][i]);
				}
			}
			// Written before try-with-resources closes the workbook.
			wb.write(out);
		}
		return out.toByteArray();
	}

	private JSONObject importDashboard(int tableId, byte[] xlsx, boolean merge) {
		return importDashboard(tableId, xlsx, merge, 0);
	}

	/**
	 * datastartrow is always one row under headerrow.
	 */
	private JSONObject importDashboard(int tableId, byte[] xlsx, boolean merge, int headerRow) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("table", String.valueOf(tableId));
		form.add("merge", String.valueOf(merge));
		form.add("headerrow", String.valueOf(headerRow));
		form.add("datastartrow", String.valueOf(headerRow + 1));
		// A ByteArrayResource has no file name of its own; overriding getFilename gives the
		// multipart part a name ending in .xlsx.
		form.add("file", new ByteArrayResource(xlsx) {
			@Override
			public String getFilename() {
				return "dashboard.xlsx";
			}
		});
		return new JSONObject(rest.postForObject("/servlets/binserv/ImportDashboard", new HttpEntity<>(form, headers(ROOT, MediaType.MULTIPART_FORM_DATA)), String.class));
	}
}
