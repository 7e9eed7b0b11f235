/*
 * Drives each binary handler under the binserv path and the attachment controller routes through
 * the running program over HTTP. Each test calls a handler with parameters and a token from
 * WebUtils.createToken, then checks the JSON answer, the bytes served, the files left on disk or
 * the rows written through jdbc(). Uploaded files are fetched back by the url they were given, and
 * sizes are checked with width(). Tests that create products, SQL rows, log rows or imported rows
 * remove them in a finally block, so a failed assertion leaves nothing for the next run.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.ConfigValues;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The binary handlers under /servlets/binserv, one job each, through the started program.
 */
class BinaryHandlerJobsTest extends BinaryHandlerTestSupport {

	@Test
	void fileUploadStoresTwoFilesThatAreServedAtTheirUrls() throws Exception {
		String token = WebUtils.createToken("root");
		String folder = unique();
		// A 40 by 30 image and a short text are uploaded into the same unique folder, so one
		// folder can be checked to hold files of two types.
		byte[] image = png(40, 30);
		byte[] text = "notes".getBytes(StandardCharsets.UTF_8);
		// After the file, postFile takes form fields as name and value pairs; the expected url is
		// built from btype, folder, uuid and ext.
		JSONObject first = new JSONObject(postFile("FileUpload", token, "a.png", image, "btype", "product", "folder", folder, "uuid", "a", "ext", "png"));
		JSONObject second = new JSONObject(postFile("FileUpload", token, "b.txt", text, "btype", "doc", "folder", folder, "uuid", "b", "ext", "txt"));
		assertEquals(0, first.getInt("code"), first.toString());
		assertEquals("/upload/product/" + folder + "/a.png", first.getString("url"));
		assertEquals("/upload/doc/" + folder + "/b.txt", second.getString("url"));
		// The stored files are fetched with no token and must come back byte for byte.
		assertArrayEquals(image, get(first.getString("url"), null).getBody());
		assertArrayEquals(text, get(second.getString("url"), null).getBody());
	}

	@Test
	void fileUploadAnswersTheMissingParameter() {
		// Every other field is given and btype is left out, so the answer must name btype as the
		// missing parameter.
		JSONObject answer = new JSONObject(postFile("FileUpload", WebUtils.createToken("root"), "b.txt", new byte[] { 1 }, "folder", "f", "uuid", "u", "ext", "txt"));
		assertEquals(-1, answer.getInt("code"));
		assertEquals("需要参数:btype", answer.getString("message"));
	}

	@Test
	void thumbnailMakesTheSizedCopyOfAnUploadedImage() throws Exception {
		String url = new JSONObject(postFile("FileUpload", WebUtils.createToken("root"), "p.png", png(400, 300), "btype", "product", "folder", unique(), "uuid", "p", "ext", "png")).getString("url");
		// The f parameter takes the url the upload answered with, so the thumbnail is found
		// through the web path of the upload.
		ResponseEntity<byte[]> thumb = get(BIN + "Thumbnail?s=m&f=" + url, null);
		assertTrue(thumb.getHeaders().getContentType().isCompatibleWith(MediaType.IMAGE_PNG));
		// With s=m the 400 wide upload comes back 220 wide.
		assertEquals(220, width(thumb.getBody()));
		// The sized copy is kept beside the original under the same name with an m_ prefix.
		assertTrue(new File(ConfigValues.WEB_ROOT + url.replace("/p.png", "/m_p.png")).isFile());
	}

	@Test
	void bthumbMakesTheSizedCopyOfAFileUnderUpload() throws Exception {
		String name = unique() + ".png";
		// Unlike Thumbnail, BThumb takes a name relative to the upload folder under DIR_NEA_ROOT,
		// so the image is written there directly.
		File file = new File(ConfigValues.DIR_NEA_ROOT + "/upload/" + name);
		FileUtils.writeByteArrayToFile(file, png(300, 200));
		// With s=s a 300 wide image becomes 64 wide, the same width the rules test expects when no
		// size is asked.
		assertEquals(64, width(get(BIN + "BThumb?s=s&f=" + name, null).getBody()));
	}

	@Test
	void attachSendsTheLatestOrTheAskedVersion() throws Exception {
		int id = newProduct();
		// Version 1 is 10 pixels wide and version 2 is 20, so width() shows which version was
		// sent.
		File dir = attach(id, 1, "photo.png", png(10, 10));
		attach(id, 2, "photo.png", png(20, 20));
		try {
			String token = WebUtils.createToken("root");
			String query = BIN + "Attach?table=" + PRODUCT_TABLE + "&column=" + IMAGE_COLUMN + "&objectid=" + id;
			// Without a version the latest one is sent, so the width is 20; with version=1 it is
			// 10.
			assertEquals(20, width(get(query, token).getBody()));
			assertEquals(10, width(get(query + "&version=1", token).getBody()));
		} finally {
			// The product row and its attachment folder are removed even when an assertion fails.
			removeProduct(id, dir);
		}
	}

	@Test
	void attachControllerRoutesSendTheAttachment() throws Exception {
		int id = newProduct();
		File dir = attach(id, 1, "photo.png", png(10, 10));
		attach(id, 2, "photo.png", png(20, 20));
		try {
			String token = WebUtils.createToken("root");
			String route = "/Attach/table/" + PRODUCT_TABLE + "/column/" + IMAGE_COLUMN + "/id/" + id;
			// The routes carry the token in the query and pass no header token, and v/1 picks the
			// first version as version=1 does on the handler.
			assertEquals(20, width(get(route + "/f/photo.png?token=" + token, null).getBody()));
			assertEquals(10, width(get(route + "/v/1/f/photo.png?token=" + token, null).getBody()));
		} finally {
			removeProduct(id, dir);
		}
	}

	@Test
	void swfAnswersNotFoundWithoutTheConvertedFile() throws Exception {
		int id = newProduct();
		// Only the PDF is stored and no converted file exists, so SWF must answer with text.
		File dir = attach(id, 1, "doc.pdf", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		try {
			String text = getText(BIN + "SWF?table=" + PRODUCT_TABLE + "&column=" + IMAGE_COLUMN + "&objectid=" + id, WebUtils.createToken("root"));
			assertTrue(text.contains("File not found"), text);
		} finally {
			removeProduct(id, dir);
		}
	}

	@Test
	void theFilesConvertedFromAnAttachmentAreNotItsVersions() throws Exception {
		int id = newProduct();
		byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII);
		File dir = attach(id, 1, "doc.pdf", pdf);
		// The converted file and its log sit in the same version folder as the PDF.
		attach(id, 1, "doc.pdf.swf", "FWS".getBytes(StandardCharsets.US_ASCII));
		attach(id, 1, "doc.pdf.swf.log", "converted".getBytes(StandardCharsets.US_ASCII));
		try {
			String token = WebUtils.createToken("root");
			String query = "?table=" + PRODUCT_TABLE + "&column=" + IMAGE_COLUMN + "&objectid=" + id;
			// Attach must still send the PDF bytes rather than the converted file beside it, and
			// SWF must send the converted file.
			assertArrayEquals(pdf, get(BIN + "Attach" + query, token).getBody());
			assertEquals("FWS", getText(BIN + "SWF" + query, token));
		} finally {
			removeProduct(id, dir);
		}
	}

	@Test
	void importTableCreateTemplateWritesTheWorkbookOfTheTable() throws Exception {
		File file = new File(ConfigValues.WEB_ROOT + "/download/M_PRODUCT.xlsx");
		// The old template is deleted first, so the workbook read below must have been written by
		// this request.
		file.delete();
		JSONObject answer = new JSONObject(getText(BIN + "ImportTableCreateTemplate?table=" + PRODUCT_TABLE, WebUtils.createToken("root")));
		assertEquals(0, answer.getInt("code"), answer.toString());
		assertEquals("M_PRODUCT.xlsx", answer.getJSONObject("result").getString("templateFile"));
		// Header cell A1 of the first sheet must hold the same text the import test writes as its
		// header.
		try (Workbook wb = WorkbookFactory.create(file)) {
			assertEquals("名称", wb.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		}
	}

	@Test
	void importTableTemplateImportsTheRowsOfTheWorkbook() throws Exception {
		// substring(0, 12) throws if unique() returns fewer than 12 characters.
		String name = "IMP" + unique().substring(0, 12);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			// Row 0 holds the header and row 1 one product name, so exactly one product is
			// expected to be imported.
			sheet.createRow(0).createCell(0).setCellValue("名称");
			sheet.createRow(1).createCell(0).setCellValue(name);
			wb.write(out);
		}
		try {
			JSONObject answer = new JSONObject(postFile("ImportTableTemplate", WebUtils.createToken("root"), "p.xlsx", out.toByteArray(), "table", "M_PRODUCT"));
			assertEquals(0, answer.getInt("code"), answer.toString());
			assertEquals(1, jdbc().queryForObject("select count(*) from M_PRODUCT where NAME = ?", Integer.class, name));
		} finally {
			// The imported row is deleted by its name even when the import or the count fails.
			jdbc().update("delete from M_PRODUCT where NAME = ?", name);
		}
	}

	@Test
	void clientConfigAnswersTheNamedSqlValue() {
		String name = "bin_" + unique();
		// nextInt(100000, 999999) picks an id from 100000 to 999998, since the upper bound is
		// excluded.
		jdbc().update("insert into AD_SQL (ID, AD_CLIENT_ID, NAME, VALUE, ISACTIVE) values (?, 37, ?, ?, 'Y')",
				ThreadLocalRandom.current().nextInt(100000, 999999), name, "{\"theme\":\"blue\"}");
		try {
			// The stored value comes back as it is, and an unknown name is answered with an empty
			// JSON object.
			assertEquals("{\"theme\":\"blue\"}", getText(BIN + "ClientConfig/" + name, null));
			assertEquals("{}", getText(BIN + "ClientConfig/" + name + "_none", null));
		} finally {
			jdbc().update("delete from AD_SQL where NAME = ?", name);
		}
	}

	@Test
	void i18nAnswersTheFrontEndBundleOfTheModule() {
		// The cached bundle key is deleted first, so the answer must be built again rather than
		// read from the cache.
		redis.delete("portal:messages:main:en_US:common:FRONT_END");
		assertEquals("Log in", new JSONObject(getText(BIN + "I18n/common.en_US.json", null)).getString("login"));
	}

	@Test
	void listResourcesPrintsTheResultOfTheCommand() {
		String answer = post("ListResources", WebUtils.createToken("root"), MediaType.APPLICATION_JSON,
				new JSONObject().put("command", "GetTableTemplate").put("table", "M_PRODUCT").toString());
		// ListResources puts url at the top level of its answer, while the handlers below nest it
		// under result with a code.
		assertEquals("/download/M_PRODUCT.xlsx", new JSONObject(answer).getString("url"));
	}

	@Test
	void requestSubclassesAnswerTheCommand() {
		String token = WebUtils.createToken("root");
		// The three handlers are expected to answer the same command in the same way.
		for (String handler : new String[] { "AP", "B2B", "Phone" }) {
			JSONObject answer = new JSONObject(post(handler, token, MediaType.APPLICATION_JSON,
					new JSONObject().put("command", "GetTableTemplate").put("table", "M_PRODUCT").toString()));
			assertEquals(0, answer.getInt("code"), handler + ": " + answer);
			assertEquals("/download/M_PRODUCT.xlsx", answer.getJSONObject("result").getString("url"));
		}
	}

	@Test
	void handleRefusesAGuest() {
		// No token is sent, so the command must be refused with the login message.
		JSONObject answer = new JSONObject(post("Handle", null, MediaType.APPLICATION_JSON, new JSONObject().put("command", "GetTableTemplate").toString()));
		assertEquals(-1, answer.getInt("code"));
		assertEquals("please login first", answer.getString("message"));
	}

	@Test
	void pdtimgForwardsToThePlaceholderOfASeedProduct() throws Exception {
		// The query string is the product code itself, with no parameter name.
		ResponseEntity<byte[]> image = get(BIN + "Pdtimg?ST-4101", null);
		assertEquals(MediaType.IMAGE_JPEG, image.getHeaders().getContentType());
		// The answer must be the exact placeholder file from the web root, sent as JPEG.
		assertArrayEquals(Files.readAllBytes(new File(ConfigValues.WEB_ROOT + "/pdt/m/noimg.jpg").toPath()), image.getBody());
	}

	@Test
	void postClientLogStoresTheTenLinesOfALog() {
		String caseId = "case-" + unique();
		// Ten lines of the form key colon value; Count is 12 and must land in the cnt column of
		// the row for this case id.
		String log = "Case: " + caseId + "\nBegin: 2026-01-01 10:00:00 +0800\nEnd: 2026-01-01 10:05:00 +0800\nInterval: 5\n"
				+ "User: tester1\nCount: 12\nDuration: 300.5\nMin: 0.1\nMax: 2.5\nAvg: 0.75\n";
		try {
			// The log is posted as plain text with no token.
			post("PostClientLog", null, MediaType.TEXT_PLAIN, log);
			assertEquals(12, jdbc().queryForObject("select cnt from b_fairtest where caseid = ?", Integer.class, caseId));
		} finally {
			jdbc().update("delete from b_fairtest where caseid = ?", caseId);
		}
	}

	@Test
	void testRequestGivesTheClientATestUserOfTheRunningTest() throws Exception {
		File testcase = new File(ConfigValues.WEB_ROOT + "/test/testcase.json");
		// The test window begins in the past and ends far in the future, so the test is running
		// when beginTest is called after the file is written.
		FileUtils.writeStringToFile(testcase, new JSONObject().put("testId", "t1").put("maxUserCount", 5).put("scriptFile", "s.js")
				.put("interval", 3).put("beginTime", "2020-01-01 00:00:00 +0800").put("endTime", "2099-01-01 00:00:00 +0800")
				.put("heartbeat", 10).put("userNameFmt", "tester$seq").toString(), StandardCharsets.UTF_8);
		TestRequest.beginTest(true);
		JSONObject answer = new JSONObject(getText(BIN + "TestRequest", null));
		assertTrue(answer.getBoolean("involved"), answer.toString());
		// The user name comes from userNameFmt with seq replaced, so the first user handed out is
		// expected to be tester1.
		assertEquals("tester1", answer.getString("userid"));
		assertEquals("t1", answer.getString("testid"));
	}

	@Test
	void sessionDumpsTheSessionOfAToken() {
		String token = WebUtils.createToken("root");
		get(BIN + "RegCheck", token); // the first request with the token makes its portal session
		// Session takes the token as the whole query string and needs no login of its own.
		JSONObject answer = new JSONObject(getText(BIN + "Session?" + token, null));
		// The session of the root token must give the uid 893 and the user name root.
		assertEquals(893, answer.getInt("uid"));
		assertEquals("root", answer.getString("uname"));
	}

	@Test
	void logoutOfAGuestEndsTheSessionOfTheGivenToken() {
		String token = WebUtils.createToken("root");
		get(BIN + "RegCheck", token); // the first request with the token makes its portal session
		// Logout takes the token as the usertoken parameter, so a guest request can end another
		// session.
		JSONObject answer = new JSONObject(getText(BIN + "Logout?usertoken=" + token, null));
		assertEquals(0, answer.getInt("code"), answer.toString());
		// After logout the session is gone, so Session answers uid -1 and a second Logout answers
		// code -1.
		assertEquals(-1, new JSONObject(getText(BIN + "Session?" + token, null)).getInt("uid"));
		assertEquals(-1, new JSONObject(getText(BIN + "Logout?usertoken=" + token, null)).getInt("code"));
	}

	@Test
	void resForwardsToAPublicFileOfTheWebRoot() throws Exception {
		// Res with c takes a path under the web root and serves the file with status 200.
		ResponseEntity<byte[]> file = get(BIN + "Res?c=/pdt/m/noimg.jpg", null);
		assertEquals(200, file.getStatusCodeValue());
		assertArrayEquals(Files.readAllBytes(new File(ConfigValues.WEB_ROOT + "/pdt/m/noimg.jpg").toPath()), file.getBody());
	}

	@Test
	void regCheckAnswersWhetherTheUserNameIsTaken() {
		// A taken name is answered with setError(14) and a free one with setError(0); trim drops
		// whitespace around the script text.
		assertEquals("setError(14)", getText(BIN + "RegCheck?a=u&username=root", null).trim());
		assertEquals("setError(0)", getText(BIN + "RegCheck?a=u&username=" + unique(), null).trim());
	}
}
