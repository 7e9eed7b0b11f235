/*
 * Drives the pivot report and the metadata builder through MiscCmd commands, the way a client
 * would, and checks the effect in the database and in a download. The report test inserts its own
 * items for order 95 and posts one pivot request. It then posts the same request with export set
 * and opens the returned XLSX. The metadata test creates a view and has BuildTable describe it. It
 * then forces a schema reload with ReloadSchema and looks the view up in TableManager.
 */
package com.cyrelix.leap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * The pivot report and the metadata builder started through MiscCmd (report.cmd.QueryData, meta.cmd.BuildTable).
 */
class ReportAndMetaCmdTest extends LeapTestSupport {

	/**
	 * Builds one field of the query def in the JSON form that QueryData takes. The same object is
	 * used both in fields and in the pivot lists.
	 */
	private static JSONObject field(String type, String id, String clink) {
		return new JSONObject().put("type", type).put("id", id).put("clink", clink);
	}

	@Test
	void queryDataPivotsTheRowsAndExportsThemToADownload() throws Exception {
		// Order 95 gets product 21 with 7 of size 201 and 1 of size 202, and product 22 with 4 and
		// 6 of size 202.
		for (Object[] item : new Object[][] { { 9501, 21, 201, 7 }, { 9502, 21, 202, 1 }, { 9503, 22, 202, 4 }, { 9504, 22, 202, 6 } }) {
			jdbc().update("insert into b_soitem(id, b_so_id, m_product_id, m_attributesetinstance_id, qty) values (?, 95, ?, ?, ?)", item);
		}
		JSONObject pdt = field("dim", "pdt", "B_SOITEM.M_PRODUCT_ID"), size = field("dim", "size", "B_SOITEM.M_ATTRIBUTESETINSTANCE_ID"),
				qty = field("measure", "qty", "B_SOITEM.QTY");
		JSONObject req = new JSONObject()
				.put("queryDef", new JSONObject().put("type", "adtable").put("id", "so95").put("tableName", "B_SOITEM").put("fields", new JSONArray().put(pdt).put(size).put(qty)))
				.put("pivotParam", new JSONObject().put("pivotMode", true).put("rowGroupCols", new JSONArray().put(pdt))
						.put("pivotCols", new JSONArray().put(size)).put("valueCols", new JSONArray().put(qty)))
				.put("filter", new JSONObject().put("columnLink", "B_SOITEM.B_SO_ID").put("condition", "=95"));
		String cmd = "cn.lannolin.leap.report.cmd.QueryData";

		// The first call is sent a copy of req. req itself is sent again below with export added.
		JSONObject result = misc(cmd, new JSONObject(req.toString())).getJSONObject("result");
		// products by name, the sum of each size (201, 202) in a column of its own
		assertEquals("[[\"PANTS\",null,10],[\"TSHIRT\",7,1]]", result.getJSONArray("rows").toString());
		// Column 2 is the second value column, the one for size 202.
		assertEquals("[\"202\",\"qty\"]", result.getJSONArray("columns").getJSONObject(2).getJSONArray("pivotValues").toString());

		// With export set, the result carries a fileurl, which is downloaded next with the root
		// headers.
		String url = misc(cmd, req.put("export", true)).getJSONObject("result").getString("fileurl");
		byte[] xlsx = rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers(ROOT, MediaType.APPLICATION_JSON)), byte[].class).getBody();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			XSSFSheet sheet = wb.getSheetAt(0);
			// Row index 3, the fourth row of the sheet, holds TSHIRT, with its 7 of size 201 in
			// the next cell.
			assertEquals("TSHIRT", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals(7, sheet.getRow(3).getCell(1).getNumericCellValue());
		}
	}

	@Test
	void buildTableDescribesAViewThatReloadSchemaThenOpens() {
		jdbc().execute("create view V_ITEM_QTY as select id, b_so_id, m_product_id, qty from b_soitem");
		// The view has no metadata yet. BuildTable is given its lower-case name and the category
		// metadata.
		JSONObject ret = misc("cn.lannolin.leap.meta.cmd.BuildTable", new JSONObject().put("table", "v_item_qty").put("category", "metadata"));
		assertEquals(0, ret.getInt("code"), ret.toString());
		// The id in the result must be the ad_table row written under the upper-case name.
		int tableId = ret.getJSONObject("result").getInt("id");
		assertEquals(tableId, jdbc().queryForObject("select id from ad_table where name='V_ITEM_QTY'", Integer.class));

		// A forced ReloadSchema comes first; TableManager is then asked for the view and must
		// return the same id.
		assertEquals(0, post(new JSONObject().put("command", "ReloadSchema").put("args", "force")).getInt("code"));
		Table view = TableManager.getInstance().findTable("V_ITEM_QTY");
		assertEquals(tableId, view.getId());
		// the column referring to M_PRODUCT takes its reference from the similar column of B_SOITEM
		assertEquals("M_PRODUCT", view.getColumn("M_PRODUCT_ID").getReferenceTable().getName());
	}
}
