/*
 * Shared helpers for the binary-handler tests: HTTP calls under /servlets/binserv/ with an
 * optional TOKEN header, multipart upload of one file, in-memory PNG images, and a product with
 * image attachments in the store of AttachmentManager. A test makes a product with newProduct,
 * writes attachment versions with attach, keeps the directory that attach returns, and hands both
 * to removeProduct at the end. Answers are read as bytes with get or as text with getText.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.AppTestSupport;
import com.cyrelix.nea.core.control.web.AttachmentManager;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.schema.ClientManager;
import com.cyrelix.nea.util.Attachment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Requests to the binary handlers of the started program, and the files they work on.
 */
abstract class BinaryHandlerTestSupport extends AppTestSupport {

	static final String BIN = "/servlets/binserv/";

	/** M_PRODUCT and its image column M_PRODUCT.IMAGEURL (db/data.sql) */
	static final int PRODUCT_TABLE = 703, IMAGE_COLUMN = 915;

	/**
	 * For subclasses that read or clear Redis keys.
	 */
	@Autowired
	StringRedisTemplate redis;

	/**
	 * Sets no content type, unlike the JSON helpers of the request tests; post adds one per call.
	 */
	static HttpHeaders headers(String token) {
		HttpHeaders headers = new HttpHeaders();
		if (token != null) {
			headers.add("TOKEN", token);
		}
		return headers;
	}

	ResponseEntity<byte[]> get(String path, String token) {
		return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers(token)), byte[].class);
	}

	/**
	 * A missing body gives "" rather than null.
	 */
	String getText(String path, String token) {
		byte[] body = get(path, token).getBody();
		return body == null ? "" : new String(body, StandardCharsets.UTF_8);
	}

	String post(String handler, String token, MediaType type, Object body) {
		HttpHeaders headers = headers(token);
		headers.setContentType(type);
		return rest.postForObject(BIN + handler, new HttpEntity<>(body, headers), String.class);
	}

	/** multipart post of the fields (name, value, ...) and one file */
	String postFile(String handler, String token, String fileName, byte[] content, String... fields) {
		// fields holds name/value pairs, so its length must be even, or fields[i + 1] runs out of
		// bounds. The fields are added before the file, in the order given.
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < fields.length; i += 2) {
			form.add(fields[i], fields[i + 1]);
		}
		// Overriding getFilename gives the part a file name, which a plain ByteArrayResource
		// lacks.
		form.add("file", new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		return post(handler, token, MediaType.MULTIPART_FORM_DATA, form);
	}

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; only its size matters, and width reads it back.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static int width(byte[] image) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(image)).getWidth();
	}

	static String unique() {
		// 32 hex digits with the dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** a product of its own, to hang attachments on */
	int newProduct() {
		// Ids run from 100000 to 999998, and the name is "BIN" plus the id, e.g. BIN123456.
		int id = ThreadLocalRandom.current().nextInt(100000, 999999);
		jdbc().update("insert into M_PRODUCT (ID, NAME) values (?, ?)", id, "BIN" + id);
		return id;
	}

	/** puts a version of the product's image attachment into AttachmentManager's store */
	static File attach(int productId, int version, String fileName, byte[] content) throws Exception {
		// The manager is looked up by its actor name in the servlet context.
		AttachmentManager attm = (AttachmentManager) WebUtils.getServletContextManager().getActor("nea.web.AttachmentManager");
		// parent is the default client's domain followed by /M_PRODUCT/IMAGEURL; the product id
		// selects the directory below it.
		String parent = ClientManager.getInstance().getDefaultClient().getDomain() + "/M_PRODUCT/IMAGEURL";
		File dir = attm.findAttachmentDir(new Attachment(parent, String.valueOf(productId)));
		// The file is named version_fileName, so version 2 of "a.png" becomes 2_a.png;
		// writeByteArrayToFile creates any missing parent directories.
		FileUtils.writeByteArrayToFile(new File(dir, version + "_" + fileName), content);
		return dir;
	}

	void removeProduct(int id, File attachDir) {
		jdbc().update("delete from M_PRODUCT where ID = ?", id);
		// deleteQuietly removes the whole attachment directory and ignores any failure.
		FileUtils.deleteQuietly(attachDir);
	}

}
