/*
 * Exercises Excel export and import and two row-event hooks through the running program. The
 * export tests build a command event, pass it to the web controller, read the written file back
 * with POI and compare rows as index=text strings. The import test builds a workbook in memory and
 * runs it through ImportExcelForHorizontalRow. The USERS and monitor tests post commands to Do and
 * watch the password hash, a Redis cache key and a local HTTP server. Changed settings and table
 * props are restored in finally blocks.
 */
package com.cyrelix.leap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.lannolin.leap.report.query.QueryBuilder;

import com.cyrelix.nea.core.control.event.DefaultEventContext;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.ClientControllerWebImpl;
import com.cyrelix.nea.core.control.web.ServletContextManager;
import com.cyrelix.nea.core.excel.ImportExcelForHorizontalRow;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSException;
import com.sun.net.httpserver.HttpServer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Excel exports and imports, the USERS listeners and the monitor webhook, run through
 * the program's command controller and /servlets/binserv/Do.
 */
class ExcelAndMonitorJobsTest extends LeapTestSupport {

	@Autowired
	private StringRedisTemplate redis;

	private final QueryEngine engine = QueryEngine.getInstance();

	/**
	 * The web command controller is looked up by its actor name in the servlet context; export and
	 * import events are handled by it directly, not over HTTP.
	 */
	private static ClientControllerWebImpl controller() {
		return (ClientControllerWebImpl) ServletContextManager.getInstance().getActor("nea.web.webController");
	}

	/**
	 * Joins each present cell as index=text, so a missing cell leaves a gap in the indices and an
	 * empty cell shows as "2=". For example, TSHIRT with only S and L gives "0=TSHIRT 1=7.0 2=70.0
	 * 5=9.0 6=90.0".
	 */
	private static String rowText(Row row) {
		StringBuilder sb = new StringBuilder();
		row.forEach(c -> sb.append(c.getColumnIndex()).append('=').append(c.toString()).append(' '));
		return sb.toString().trim();
	}

	@Test
	void pivotExportWritesAnXlsxThroughExcelWriter() throws Exception {
		File file = new File("target/test-nea/export/pivot-" + System.nanoTime() + ".xlsx");
		try (Connection conn = engine.getConnection()) {
			// doExportExcel is expected to return 2, matching the two data rows read back below.
			assertEquals(2, new QueryBuilder(LeapJobsTest.orderPivot(31), LeapJobsTest.root(), conn).doExportExcel(file.getPath()));
		}
		try (Workbook wb = new XSSFWorkbook(new FileInputStream(file))) {
			Sheet sheet = wb.getSheetAt(0);
			// a header line of pivot values over the header line of the fields, then the data
			assertEquals("1=201 2=202", rowText(sheet.getRow(0)).replaceFirst("^0= ", ""));
			assertEquals("0=PANTS 1=2.0 2=", rowText(sheet.getRow(2)));
			assertEquals("0=TSHIRT 1=5.0 2=3.0", rowText(sheet.getRow(3)));
		}
	}

	/**
	 * Builds, but does not run, an ExportExcelForHorizontalRow command as user 893. It carries a
	 * query on the table that selects only its primary key, that query's SQL, the output folder
	 * and file name, and the flags for names, keys and import format.
	 */
	private DefaultWebEvent horizontalExport(String table, String fileName) throws Exception {
		Table t = TableManager.getInstance().getTable(table);
		DefaultWebEvent event = new DefaultWebEvent("CommandEvent", new DefaultEventContext(SecurityUtils.getUser(893)));
		QueryRequestImpl req = engine.createRequest(event.getQuerySession());
		req.setMainTable(t.getId());
		req.addSelection(t.getPrimaryKey().getId());
		event.setParameter("command", "ExportExcelForHorizontalRow");
		event.setParameter("request", req);
		event.setParameter("sql", req.toSQL());
		event.setParameter("location", "target/test-nea/export");
		event.setParameter("filename", fileName);
		event.setParameter("showname", Boolean.TRUE);
		event.setParameter("ak", Boolean.FALSE);
		event.setParameter("pk", Boolean.FALSE);
		event.setParameter("import_fmt", Boolean.TRUE);
		return event;
	}

	@Test
	void horizontalExportPutsTheSizesOfAProductOnOneRowAndNeedsASizeTable() throws Exception {
		String name = "hz-" + System.nanoTime() + ".xlsx";
		ValueHolder vh = controller().handleEvent(horizontalExport("b_pdtqty", name));
		// Success reports "@complete@:" followed by the file name, which is the file read back
		// below.
		assertEquals("@complete@:" + name, vh.get("message"));
		try (Workbook wb = new XSSFWorkbook(new FileInputStream("target/test-nea/export/" + name))) {
			Sheet sheet = wb.getSheetAt(0);
			// Row 0 names the sizes and row 1 names a quantity and an amount under each size, so S
			// sits in columns 1-2, M in 3-4 and L in 5-6.
			assertEquals("0=商品.名称 1=S 3=M 5=L", rowText(sheet.getRow(0)));
			assertEquals("1=数量 2=金额 3=数量 4=金额 5=数量 6=金额", rowText(sheet.getRow(1)));
			assertEquals("0=TSHIRT 1=7.0 2=70.0 5=9.0 6=90.0", rowText(sheet.getRow(2)));
			assertEquals("0=PANTS 3=4.0 4=40.0", rowText(sheet.getRow(3)));
		}
		// B_SOITEM is not a table of attribute details
		NDSException e = assertThrows(NDSException.class, () -> controller().handleEvent(horizontalExport("b_soitem", name)));
		assertTrue(e.getMessage().endsWith("不满足尺码横排条件"), e.getMessage());
	}

	@Test
	void horizontalExportPutsASizeOnItsProductRowOnceThatRowIsPastTheRowWindow() throws Exception {
		Configurations conf = Database.getInstance().getConfig(null);
		String name = "hzw-" + System.nanoTime() + ".xlsx";
		// TSHIRT's M comes after PANTS, and a window of one row has written TSHIRT's row out by then
		jdbc().update("insert into b_pdtqty (id, m_product_id, m_attributesetinstance_id, qty, amt) values (59, 21, 202, 8, 80)");
		// The window setting lives in the shared configuration, so the finally removes it, and the
		// extra row 59, even when the export fails.
		conf.set("excel.row_access_window_size", "1");
		try {
			controller().handleEvent(horizontalExport("b_pdtqty", name));
		} finally {
			conf.getProperties().remove("excel.row_access_window_size");
			jdbc().update("delete from b_pdtqty where id=59");
		}
		try (Workbook wb = new XSSFWorkbook(new FileInputStream("target/test-nea/export/" + name))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("0=TSHIRT 1=7.0 2=70.0 3=8.0 4=80.0 5=9.0 6=90.0", rowText(sheet.getRow(2)));
			assertEquals("0=PANTS 3=4.0 4=40.0", rowText(sheet.getRow(3)));
		}
	}

	@Test
	void horizontalImportCreatesARecordPerFilledSizeOfTwoRows() throws Exception {
		// Quantities base, base+1 and base+2 mark this run's rows, so the query below finds only
		// them. For example, nanoTime % 100000 = 12345 gives base 737035.
		int base = 700000 + (int) (System.nanoTime() % 100000) * 3;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			Row sizes = sheet.createRow(0);
			sizes.createCell(0).setCellValue("商品.名称");
			sizes.createCell(1).setCellValue("S");
			sizes.createCell(3).setCellValue("M");
			sizes.createCell(5).setCellValue("L");
			Row levels = sheet.createRow(1);
			for (int i = 1; i <= 6; i++) {
				// Odd columns 1, 3 and 5 get the quantity header and even columns 2, 4 and 6 the
				// amount header, matching the export layout.
				levels.createCell(i).setCellValue(i % 2 == 1 ? "数量" : "金额");
			}
			Row tshirt = sheet.createRow(2);
			tshirt.createCell(0).setCellValue("TSHIRT");
			tshirt.createCell(1).setCellValue(base);
			tshirt.createCell(2).setCellValue(11);
			tshirt.createCell(5).setCellValue(base + 1);
			Row pants = sheet.createRow(3);
			pants.createCell(0).setCellValue("PANTS");
			pants.createCell(3).setCellValue(base + 2);
			wb.write(out);
		}
		ValueHolder vh = controller().handleEvent(horizontalImport("xls", out.toByteArray()));
		assertEquals(0, vh.get("code"));
		// Rows come back ordered by qty: TSHIRT S (qty base, amount 11), TSHIRT L (base+1, no
		// amount) and PANTS M (base+2). The ids show TSHIRT as product 21, PANTS as 22, and S, M,
		// L as attribute instances 201, 202 and 203.
		assertEquals("[[21,201,11],[21,203,null],[22,202,null]]", engine.doQueryJSONArray(
				"select m_product_id, m_attributesetinstance_id, amt from b_pdtqty where qty between ? and ? order by qty",
				new Object[] { base, base + 2 }).toString());

		// The csv format is rejected while the event is being built, inside horizontalImport,
		// before any controller call.
		NDSException e = assertThrows(NDSException.class, () -> horizontalImport("csv", out.toByteArray()));
		assertEquals("不支持非excel格式的尺码横排导入", e.getMessage());
	}

	/**
	 * Builds an import of the workbook bytes into B_PDTQTY as user 893 with the given file format,
	 * and returns the create event that createEventObjCreateWithSize makes for it.
	 */
	private DefaultWebEvent horizontalImport(String format, byte[] xlsx) throws Exception {
		ImportExcelForHorizontalRow imp = new ImportExcelForHorizontalRow(new DefaultEventContext(SecurityUtils.getUser(893)));
		imp.setTableId(TableManager.getInstance().getTable("b_pdtqty").getId());
		Properties params = new Properties();
		params.setProperty("file_format", format);
		params.setProperty("table", "B_PDTQTY");
		imp.setParams(params);
		imp.setSource("sizes.xlsx", new ByteArrayInputStream(xlsx));
		return imp.createEventObjCreateWithSize(LeapJobsTest.root());
	}

	@Test
	void usersRowChangesReachPasswordHashSyncAndUsersListener() {
		String name = "u" + System.nanoTime();
		JSONObject created = post(new JSONObject().put("command", "ObjectCreate").put("table", "users").put("NAME", name).put("PASSWORD", "abc123"));
		assertEquals(0, created.getInt("code"), created.toString());
		int id = created.getInt("objectid");
		String cacheKey = "lifecycle:user:info:basic:" + id;
		// The test sets this cache key itself, so its presence after the create and its absence
		// after the update show what each event does to it.
		redis.opsForValue().set(cacheKey, "cached");
		String sql = "select passwordhash, pwdrand from users where id=?";
		JSONArray hash1 = engine.doQueryJSONArray(sql, new Object[] { id }).getJSONArray(0);
		// AC: the hash is made; the cached user stays (UsersListener acts on AM, BD, VOID)
		assertTrue(hash1.getString(0).startsWith("$2a$"), hash1.toString());
		assertTrue(redis.hasKey(cacheKey));

		// Import with update_on_unique_constraints Y is expected to update the user with the same
		// NAME in place, since the hash is re-read for the same id.
		JSONObject modified = post(new JSONObject().put("command", "Import").put("table", "users").put("update_on_unique_constraints", "Y")
				.put("NAME", new JSONArray().put(name)).put("PASSWORD", new JSONArray().put("xyz789")));
		assertEquals(0, modified.getInt("code"), modified.toString());
		JSONArray hash2 = engine.doQueryJSONArray(sql, new Object[] { id }).getJSONArray(0);
		assertNotEquals(hash1.getString(0), hash2.getString(0));
		assertNotEquals(hash1.getString(1), hash2.getString(1));
		assertFalse(redis.hasKey(cacheKey));
	}

	@Test
	void monitorWebhookOfATablePostsItsMatchingEvents() throws Exception {
		List<String> posts = new CopyOnWriteArrayList<>();
		// Binding port 0 lets the system pick a free port. The handler records the URI, the schema
		// header and the body, then answers {"code":0}.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", ex -> {
			posts.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("schema") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The props object of the loaded b_so table is changed in place, so the monitors take
		// effect without a reload and the finally must remove them.
		JSONObject props = TableManager.getInstance().getTable("b_so").getJSONProps();
		try {
			// ${objectid} in the handler URL is replaced by the new record's id, as the check of
			// post[0] below shows.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook?id=${objectid}";
			props.put("monitors", new JSONArray().put(new JSONObject().put("evttypes", new JSONArray().put("AM")).put("handler", url)));
			post(new JSONObject().put("command", "ObjectCreate").put("table", "b_so").put("DOCNO", "SOM" + System.nanoTime()));
			// an AC event is not one of the monitor's types
			assertEquals(0, posts.size(), posts.toString());

			props.put("monitors", new JSONArray().put(new JSONObject().put("evttypes", new JSONArray().put("AC")).put("handler", url)));
			JSONObject created = post(new JSONObject().put("command", "ObjectCreate").put("table", "b_so").put("DOCNO", "SOM" + System.nanoTime()));
			assertEquals(1, posts.size(), posts.toString());
			// A limit of 3 keeps any spaces inside the JSON body; the parts are the URI, the
			// schema header and the body.
			String[] post = posts.get(0).split(" ", 3);
			assertEquals("/hook?id=" + created.getInt("objectid"), post[0]);
			JSONObject event = new JSONObject(post[2]);
			assertEquals(post[1], event.getString("schema"));
			assertEquals("AC", event.getString("action"));
			assertEquals(created.getInt("objectid"), event.getInt("objectid"));
		} finally {
			props.remove("monitors");
			server.stop(0);
		}
	}
}
