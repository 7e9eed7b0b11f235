/*
 * Exports the B_PDTQTY seed rows to a workbook with one row per product and its sizes across,
 * checks the cell layout, then edits one cell and imports the workbook back. The export goes
 * through a command posted as ROOT whose answer gives a Download url, and the workbook is fetched
 * from that url with the ROOT token. rowText turns a row into index and value pairs, so empty
 * cells show as missing indexes. The import test marks the changed row with a random quantity,
 * finds it by that quantity and deletes it afterwards.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The size table B_PDTQTY (db/data.sql) exported with its sizes across (JSONExportExcelForHorizontalRow through
 * /servlets/binserv/Do) and imported back through the import url ImportTableTemplate.
 */
class SizeExcelJobsTest extends BinaryHandlerTestSupport {

	/** the exported workbook of the B_PDTQTY rows with the ids, downloaded from the answer's url */
	private XSSFWorkbook export(JSONArray ids) throws Exception {
		// showname and import_fmt are set here, which gives the two header rows the import
		// expects.
		return export(new JSONObject().put("params", new JSONObject().put("ID", ids)).put("showname", true).put("import_fmt", true));
	}

	/** the exported workbook of the B_PDTQTY query and flags of the request */
	private XSSFWorkbook export(JSONObject request) throws Exception {
		// The command and table are added to the caller's request before it is posted.
		JSONObject answer = post(ROOT, request.put("command", "JSONExportExcelForHorizontalRow").put("table", "B_PDTQTY"));
		assertEquals(0, answer.getInt("code"), answer.toString());
		// The url must point at the Download handler with a file name that starts with the table
		// name.
		assertTrue(answer.getString("url").startsWith("/servlets/binserv/Download?filename=B_PDTQTY_"), answer.toString());
		// The file is downloaded with the ROOT token and read as an xlsx workbook in memory.
		return new XSSFWorkbook(new ByteArrayInputStream(get(answer.getString("url"), token(ROOT)).getBody()));
	}

	private static String rowText(Row row) {
		StringBuilder sb = new StringBuilder();
		// Row.forEach visits only cells that exist, so empty cells leave gaps in the indexes;
		// numbers print with a decimal, as 7.0.
		row.forEach(c -> sb.append(c.getColumnIndex()).append('=').append(c.toString()).append(' '));
		return sb.toString().trim();
	}

	@Test
	void exportCommandAnswersTheUrlOfTheSizesOfAProductOnOneRow() throws Exception {
		try (XSSFWorkbook wb = export(new JSONArray().put(51).put(52).put(53))) {
			Sheet sheet = wb.getSheetAt(0);
			// Each size heads two columns, quantity and amount, so S, M and L start at columns 1,
			// 3 and 5.
			assertEquals("0=商品.名称 1=S 3=M 5=L", rowText(sheet.getRow(0)));
			assertEquals("1=数量 2=金额 3=数量 4=金额 5=数量 6=金额", rowText(sheet.getRow(1)));
			// Data starts at row 2; TSHIRT has S and L and PANTS only M, so their other columns
			// stay empty.
			assertEquals("0=TSHIRT 1=7.0 2=70.0 5=9.0 6=90.0", rowText(sheet.getRow(2)));
			assertEquals("0=PANTS 3=4.0 4=40.0", rowText(sheet.getRow(3)));
		}
		// the columns asked for, without the import format and without the names
		try (XSSFWorkbook wb = export(new JSONObject().put("params", new JSONObject().put("ID", new JSONArray().put(51).put(52).put(53))).put("ak", true)
				.put("columns", new JSONArray().put("B_PDTQTY.M_PRODUCT_ID.NAME").put("B_PDTQTY.M_ATTRIBUTESETINSTANCE_ID.VALUE2_CODE").put("QTY").put("AMT")))) {
			// Without showname and import_fmt there are no header rows, so row 0 is already the
			// TSHIRT row.
			assertEquals("0=TSHIRT 1=7.0 2=70.0 5=9.0 6=90.0", rowText(wb.getSheetAt(0).getRow(0)));
		}
	}

	@Test
	void importUrlHandsTheExportedSizeRowsToTheHorizontalImport() throws Exception {
		// A random quantity marks the imported row so it can be found and deleted without touching
		// the seed rows.
		int qty = ThreadLocalRandom.current().nextInt(100000, 999999);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only id 51 is exported, so row 2 is the TSHIRT row and cell 1 is its S quantity.
		try (XSSFWorkbook wb = export(new JSONArray().put(51))) {
			// TSHIRT's S quantity
			wb.getSheetAt(0).getRow(2).getCell(1).setCellValue(qty);
			wb.write(out);
		}
		try {
			JSONObject answer = new JSONObject(postFile("ImportTableTemplate", token(ROOT), "sizes.xlsx", out.toByteArray(), "table", "B_PDTQTY"));
			assertEquals(0, answer.getInt("code"), answer.toString());
			List<Map<String, Object>> rows = jdbc().queryForList("select M_PRODUCT_ID, M_ATTRIBUTESETINSTANCE_ID, AMT from B_PDTQTY where QTY = ?", qty);
			// The imported row keeps the amount 70 of the unchanged cell and the product and size
			// ids of TSHIRT's S.
			assertEquals("[{M_PRODUCT_ID=21, M_ATTRIBUTESETINSTANCE_ID=201, AMT=70}]", rows.toString());
		} finally {
			// Rows with the random quantity are deleted even when the import or the query fails.
			jdbc().update("delete from B_PDTQTY where QTY = ?", qty);
		}
	}
}
