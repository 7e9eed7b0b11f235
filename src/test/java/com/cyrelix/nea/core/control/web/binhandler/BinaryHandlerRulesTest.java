/*
 * Checks the limits the binary handlers keep: read permission on attachments, upload size and
 * parameter characters, thumbnail size selection and the paths Res may serve. Most tests call
 * through the running program with helpers and constants from BinaryHandlerTestSupport, and one
 * calls FileUpload.process directly on mock objects. A refusal shows either as status 500 or as a
 * JSON answer with code -1 and a message.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import static com.cyrelix.nea.core.control.web.binhandler.BinaryHandlerTestSupport.BIN;
import static com.cyrelix.nea.core.control.web.binhandler.BinaryHandlerTestSupport.IMAGE_COLUMN;
import static com.cyrelix.nea.core.control.web.binhandler.BinaryHandlerTestSupport.PRODUCT_TABLE;
import static com.cyrelix.nea.core.control.web.binhandler.BinaryHandlerTestSupport.attach;
import static com.cyrelix.nea.core.control.web.binhandler.BinaryHandlerTestSupport.png;
import static com.cyrelix.nea.core.control.web.binhandler.BinaryHandlerTestSupport.unique;
import static com.cyrelix.nea.core.control.web.binhandler.BinaryHandlerTestSupport.width;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.ConfigValues;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The rules the binary handlers rest on: read permission on attachments, size and names of uploads, the
 * thumbnail size chosen, and which files Res hands out.
 */
class BinaryHandlerRulesTest extends BinaryHandlerTestSupport {

	@Test
	void attachmentIsRefusedToAUserWithoutReadPermission() throws Exception {
		// The product and its attachment are created as usual, but read below with the token of
		// test rather than root.
		int id = newProduct();
		File dir = attach(id, 1, "photo.png", png(10, 10));
		try {
			String token = WebUtils.createToken("test");
			ResponseEntity<byte[]> byHandler = get(BIN + "Attach?table=" + PRODUCT_TABLE + "&column=" + IMAGE_COLUMN + "&objectid=" + id, token);
			ResponseEntity<byte[]> byRoute = get("/Attach/table/" + PRODUCT_TABLE + "/column/" + IMAGE_COLUMN + "/id/" + id + "/f/photo.png?token=" + token, null);
			// The handler and the controller route must both refuse with status 500.
			assertEquals(500, byHandler.getStatusCodeValue());
			assertEquals(500, byRoute.getStatusCodeValue());
		} finally {
			// Removal runs in finally so the product and folder go even when an assertion fails.
			removeProduct(id, dir);
		}
	}

	@Test
	void uploadOverTheSizeLimitIsRefused() throws Exception {
		// The handler is called directly on mock objects rather than through HTTP.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", BIN + "FileUpload");
		request.setContentType("multipart/form-data; boundary=xyz");
		// UPLOAD_MAX_SIZE_FILE is multiplied by 1024 here, so the declared length is one kilobyte
		// over the limit; for a limit of 10 that is 11264 bytes.
		request.addHeader("Content-Length", String.valueOf((ConfigValues.UPLOAD_MAX_SIZE_FILE + 1) * 1024L));
		// The body holds only the closing boundary, so the refusal can only come from the declared
		// Content-Length.
		request.setContent("--xyz--\r\n".getBytes());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FileUpload().process(request, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertEquals(-1, answer.getInt("code"));
		assertTrue(answer.getString("message").contains("exceeds the configured maximum"), answer.toString());
	}

	@Test
	void uploadNamesWithPathCharactersAndServerScriptExtensionsAreRefused() {
		// A slash in ext and a folder of .. each make a path leave the upload folder, so both must
		// be refused by name.
		JSONObject ext = new JSONObject(postFile("FileUpload", WebUtils.createToken("root"), "a.png", new byte[] { 1 }, "btype", "doc", "folder", "f", "uuid", "u", "ext", "p/ng"));
		JSONObject folder = new JSONObject(postFile("FileUpload", WebUtils.createToken("root"), "a.png", new byte[] { 1 }, "btype", "doc", "folder", "..", "uuid", "u", "ext", "png"));
		assertEquals("ext参数含有非法字符:p/ng", ext.getString("message"));
		assertEquals("folder参数含有非法字符:..", folder.getString("message"));
		// An upload with the jsp extension must be refused, with any message, as the only check is
		// the code.
		JSONObject jsp = new JSONObject(postFile("FileUpload", WebUtils.createToken("root"), "a.jsp", new byte[] { 1 }, "btype", "doc", "folder", "f", "uuid", "u", "ext", "jsp"));
		assertEquals(-1, jsp.getInt("code"), jsp.toString());
	}

	@Test
	void thumbnailIsSmallWhenNoSizeIsAskedAndNeverEnlarged() throws Exception {
		String url = new JSONObject(postFile("FileUpload", WebUtils.createToken("root"), "p.png", png(400, 300), "btype", "product", "folder", unique(), "uuid", "p", "ext", "png")).getString("url");
		// With no s the 400 wide image comes back 64 wide, the small size.
		assertEquals(64, width(get(BIN + "Thumbnail?f=" + url, null).getBody()));
		// With s=l it stays 400 wide, so an image smaller than the large size is not enlarged.
		assertEquals(400, width(get(BIN + "Thumbnail?s=l&f=" + url, null).getBody()));
	}

	@Test
	void thumbnailOfAMissingImageIsThePlaceholderOfTheSize() throws Exception {
		// The placeholder of the medium size is the m_noimg.jpg file of the web root.
		byte[] placeholder = Files.readAllBytes(new File(ConfigValues.WEB_ROOT + "/nea/core/images/m_noimg.jpg").toPath());
		// The unique name means no such upload exists, so the placeholder bytes must be sent.
		assertArrayEquals(placeholder, get(BIN + "Thumbnail?s=m&f=/upload/" + unique() + ".png", null).getBody());
	}

	@Test
	void bthumbRefusesASizeThatLeavesTheFolder() throws Exception {
		String name = unique() + ".png";
		// The image exists, so the 500 below comes from the size value with .. and not from a
		// missing file.
		FileUtils.writeByteArrayToFile(new File(ConfigValues.DIR_NEA_ROOT + "/upload/" + name), png(30, 30));
		assertEquals(500, get(BIN + "BThumb?s=../x&f=" + name, null).getStatusCodeValue());
	}

	@Test
	void resRefusesFilesOutsideTheWebRootAndUnderWebInf() throws Exception {
		// The file is written first, so its refusal below is caused by the WEB-INF path and not by
		// a missing file.
		FileUtils.writeStringToFile(new File(ConfigValues.WEB_ROOT + "/WEB-INF/secret.txt"), "secret", "UTF-8");
		assertEquals(500, get(BIN + "Res?c=/WEB-INF/secret.txt", null).getStatusCodeValue());
		// A p path with .. that climbs out of the web root must be refused too.
		assertEquals(500, get(BIN + "Res?p=/../conf/nea.properties", null).getStatusCodeValue());
	}
}
