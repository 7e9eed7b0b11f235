/*
 * Drives the product image endpoints over HTTP against the started program and follows their work
 * on a server-sent event stream. Before each test, a random product row is inserted, a root token
 * is made and /sse/event is opened. A daemon thread then parses every data line into the events
 * queue. After each test, the rows, the bucket objects under all five size folders and the
 * product's extracted archive folders are removed. An upload only starts the work, so each upload
 * is followed by awaitFinishAll or next before the bucket or the list is checked.
 */
package com.cyrelix.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lannolin.commons.minio.MinioSimpleTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.druid.pool.DruidDataSource;
import com.cyrelix.AppTestSupport;
import com.cyrelix.config.DataSourceConfig;
import com.cyrelix.config.ResourcesConstant;
import com.cyrelix.common.exception.BusinessException;
import com.cyrelix.ops.base.sse.SseHelper;
import com.cyrelix.nea.core.control.web.WebUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import io.minio.messages.Item;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * The product image page (OpsProductController) through the started program: uploads with their progress on
 * the SSE stream of /sse/event, thumbnails in the bucket, list, rename, replace, labels, removal, the rule and
 * setting endpoints, and the refusals. Each test works on a product of its own (a row of M_PRODUCT).
 */
class OpsProductTest extends AppTestSupport {

	/**
	 * Folders of the original (the empty entry, directly under product/) and of the four
	 * thumbnails; the cleanup and several assertions walk all five.
	 */
	private static final String[] SIZES = {"", "large/", "normal/", "small/", "micro/"};

	@LocalServerPort
	private int port;

	@Autowired
	private MinioSimpleTemplate minioTemplate;

	@Autowired
	private SseHelper sseHelper;

	/**
	 * The Apache HttpComponents request factory lets RestTemplate send the PATCH that the replace
	 * test uses, which the default factory based on the JDK HttpURLConnection cannot send.
	 */
	private final RestTemplate rest = new RestTemplate(new HttpComponentsClientHttpRequestFactory());

	/**
	 * Sent on the event stream and on every request. SseHelper sends by this token, as
	 * uploadWithoutAnEventStreamFailsWith3001 shows, so the stream and the requests must carry the
	 * same one.
	 */
	private String token;

	/**
	 * Q followed by the random id. Every file name, REF and object name of the test starts with
	 * it, and that prefix is what the cleanup queries and listings match.
	 */
	private String product;

	/**
	 * Filled by the reader thread and drained by next; the queue has no set capacity, so add from
	 * the reader does not block.
	 */
	private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

	@BeforeEach
	void productAndEventStream() throws Exception {
		// A six-digit id from 100000 to 999998; the same number is the row ID and, after Q, the
		// product name.
		int id = ThreadLocalRandom.current().nextInt(100000, 999999);
		product = "Q" + id;
		jdbc().update("insert into M_PRODUCT (ID, NAME, VALUE) values (?, ?, ?)", id, product, "test " + product);
		token = WebUtils.createToken("root");
		HttpRequest request = HttpRequest.newBuilder(URI.create(url("/sse/event"))).header("token", token).build();
		// BodyHandlers.ofLines completes once the headers arrive and yields the body lazily, so
		// the 20-second wait covers only the connection, not the endless stream.
		HttpResponse<java.util.stream.Stream<String>> response = HttpClient.newHttpClient()
				.sendAsync(request, HttpResponse.BodyHandlers.ofLines()).get(20, TimeUnit.SECONDS);
		assertEquals(200, response.statusCode());
		// Lines without the data: prefix, such as event names or blank separators, are skipped;
		// substring(5) drops the prefix and leaves the JSON object.
		Thread reader = new Thread(() -> response.body().filter(l -> l.startsWith("data:"))
				.forEach(l -> events.add(JSON.parseObject(l.substring(5)))));
		// The thread blocks on the open stream for the rest of the run, so it is a daemon and does
		// not keep the JVM from exiting.
		reader.setDaemon(true);
		reader.start();
		// Waiting for the connection event before returning means the server already holds the
		// stream when the test makes its first upload.
		assertEquals("sse connected", next(e -> true).getString("payload"));
	}

	@AfterEach
	void removeProduct() {
		// Label rows go before the resource rows they refer to; REF like product% catches every
		// file of this product, and of any product whose name starts the same way.
		jdbc().update("delete from M_RESOURCE_LABEL where M_RESOURCE_ID in (select ID from M_RESOURCE where REF like ?)", product + "%");
		jdbc().update("delete from M_RESOURCE where REF like ?", product + "%");
		jdbc().update("delete from M_PRODUCT where NAME = ?", product);
		for (String size : SIZES) {
			// Objects under each size folder with the product prefix, originals included through
			// the empty entry.
			objects(size + product).forEach(o -> minioTemplate.remove(minioTemplate.getBucketName(), o));
		}
		// the archive upload leaves its extracted files under unzip/<uuid> of the working folder
		File[] unzipped = new File(System.getProperty("user.dir"), "unzip").listFiles();
		// listFiles answers null when the unzip folder does not exist, as in a run with no archive
		// upload.
		for (File dir : unzipped == null ? new File[0] : unzipped) {
			String[] names = dir.list();
			// Only folders holding a file of this product are deleted, so extractions of other
			// products stay.
			if (names != null && Arrays.stream(names).anyMatch(n -> n.startsWith(product))) {
				FileSystemUtils.deleteRecursively(dir);
			}
		}
	}

	@Test
	void uploadOfImagesAndArchivePutsFourThumbnailsAndReportsProgress() throws Exception {
		// Two images in one request under the files part; the answer carries status 200 before the
		// files are processed.
		ResponseEntity<String> answer = upload("/ops/product/resource", "files",
				file(product + "_1.jpg", image(1200, 1100, "jpg")), file(product + "_2.png", image(700, 800, "png")));
		assertEquals(200, JSON.parseObject(answer.getBody()).getIntValue("status"));
		// INIT is the first event of the batch.
		assertEquals("INIT", next(e -> true).getJSONObject("payload").getString("type"));
		awaitFinishAll();
		// A zip built in memory with one more 300 by 300 image, sent to the archive endpoint under
		// the archive part.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(product + "_3.jpg"));
			out.write(image(300, 300, "jpg"));
		}
		upload("/ops/product/resource/archive", "archive", file("images.zip", zip.toByteArray()));
		awaitFinishAll();

		// After both batches, each of the five folders holds exactly the three files, the one from
		// the archive included; the sets ignore listing order.
		for (String size : SIZES) {
			assertEquals(Set.of("product/" + size + product + "_1.jpg", "product/" + size + product + "_2.png",
					"product/" + size + product + "_3.jpg"), Set.copyOf(objects(size + product)), "size " + size);
		}
		JSONArray resources = get("/ops/product/list/" + product).getJSONArray("result");
		assertEquals(3, resources.size());
		// The list gives the path of the normal thumbnail, not of the original.
		assertEquals("/product/normal/" + product + "_1.jpg", resources.getJSONObject(0).getString("pathName"));
		// extInfo keeps the 1200 by 1100 size of the original upload, not a thumbnail size.
		assertEquals("{\"width\":1200,\"height\":1100}".replace(" ", ""),
				JSON.parseObject(resources.getJSONObject(0).getString("extInfo")).toJSONString());

		// The auto-resource endpoint ignores the sent name. It stores the file as the product
		// name, an underscore and six letters or digits plus the suffix, as the regex below
		// checks.
		upload("/ops/product/auto-resource/" + product, "files", file("any name.jpg", image(300, 300, "jpg")));
		awaitFinishAll();
		resources = get("/ops/product/list/" + product).getJSONArray("result");
		// The fourth row, index 3, is the auto-named file, so here the list follows upload order.
		assertEquals(4, resources.size());
		assertTrue(resources.getJSONObject(3).getString("filename").matches(product + "_[A-Za-z0-9]{6}\\.jpg"),
				resources.getJSONObject(3).getString("filename"));
	}

	@Test
	void uploadTurnsAPictureByItsExifOrientation() throws Exception {
		byte[] jpg = image(400, 200, "jpg");
		// an EXIF segment with Orientation 6 (to be turned right), after the JFIF segment
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		// Bytes 0 to 3 are the start-of-image marker and the first segment's marker. Bytes 4 and 5
		// hold that segment's big-endian length, which counts those two length bytes, so 4 plus
		// the length is where the next segment starts; a length of 16 gives offset 20.
		int jfifEnd = 4 + ((jpg[4] & 0xFF) << 8 | (jpg[5] & 0xFF));
		ByteArrayOutputStream turned = new ByteArrayOutputStream();
		// The picture is rebuilt as everything up to that offset, then the EXIF segment, then the
		// rest unchanged.
		turned.write(jpg, 0, jfifEnd);
		turned.write(exif);
		turned.write(jpg, jfifEnd, jpg.length - jfifEnd);
		upload("/ops/product/resource", "files", file(product + "_1.jpg", turned.toByteArray()));
		awaitFinishAll();
		try (InputStream in = minioTemplate.getItem("product/" + product + "_1.jpg")) {
			BufferedImage origin = ImageIO.read(in);
			// The original in the bucket is stored turned: the 400 by 200 upload reads back as 200
			// by 400.
			assertEquals("200x400", origin.getWidth() + "x" + origin.getHeight());
		}
	}

	@Test
	void aRestartedDatabaseHasTheStagingTableOfTheUploads(@Autowired Environment env) throws Exception {
		// a database that db/schema.sql has not made in this run, as after a restart
		DruidDataSource restarted = (DruidDataSource) new DataSourceConfig().getDruidDataSource(env,
				ResourcesConstant.PREFIX_DATASOURCE, "LEAP", "jdbc:h2:mem:restarted;MODE=Oracle", "restarted");
		// The database is a new in-memory H2 one in Oracle mode, set up only through the program's
		// DataSourceConfig. The count is 0 only if M_RESOURCE_TMP exists there; otherwise the
		// query fails.
		try {
			assertEquals(0, new JdbcTemplate(restarted).queryForObject("select count(*) from M_RESOURCE_TMP", Integer.class));
		} finally {
			// Closed in finally, so the extra pool is shut even when the query fails.
			restarted.close();
		}
	}

	@Test
	void listPagesTheProductsAndTheirCover() throws Exception {
		uploadOne(product + "_1.jpg");
		JSONObject body = new JSONObject();
		body.put("pageIndex", 1);
		body.put("pageSize", 10);
		// The only search parameter is the name, set to this test's unique product name, so one
		// row is expected.
		body.put("searchParams", JSON.parseArray("[{\"name\":\"name\",\"type\":\"text\",\"value\":\"" + product + "\"}]"));
		JSONObject page = send(HttpMethod.POST, "/ops/product/list", body.toJSONString()).getJSONObject("result");
		assertEquals(1, page.getIntValue("total"));
		assertEquals(product, page.getJSONArray("data").getJSONObject(0).getString("name"));
	}

	@Test
	void renameMovesTheObjectsAndTheRows() throws Exception {
		uploadOne(product + "_1.jpg");
		// The rename is a GET with the old and new names in the path. Its answer is not read; the
		// list and the bucket are checked instead.
		String renamed = product + "R";
		get("/ops/product/change/" + product + "/" + renamed);
		// All rows follow the new name, and none are left under the old one.
		assertEquals(1, get("/ops/product/list/" + renamed).getJSONArray("result").size());
		assertEquals(0, get("/ops/product/list/" + product).getJSONArray("result").size());
		for (String size : SIZES) {
			assertTrue(objects(size + renamed).contains("product/" + size + renamed + "_1.jpg"), "size " + size);
		}
		for (String size : SIZES) {
			objects(size + renamed).forEach(o -> minioTemplate.remove(minioTemplate.getBucketName(), o));
		}
	}

	@Test
	void replacePutsTheNewFileUnderTheTargetName() throws Exception {
		uploadOne(product + "_1.jpg");
		// A multipart form naming the stored file to replace and carrying the new image under a
		// different file name.
		HttpHeaders headers = headers(MediaType.MULTIPART_FORM_DATA);
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("target", product + "_1.jpg");
		form.add("file", file("other.jpg", image(500, 400, "jpg")));
		JSONObject answer = JSON.parseObject(rest.exchange(url("/ops/product/resource/replace"), HttpMethod.PATCH,
				new HttpEntity<>(form, headers), String.class).getBody());
		// The stored file keeps the target name, not other.jpg.
		assertEquals(product + "_1.jpg", answer.getJSONObject("result").getString("filename"));
		JSONObject resource = get("/ops/product/list/" + product).getJSONArray("result").getJSONObject(0);
		// extInfo now holds the 500 by 400 size of the new image.
		assertEquals("{\"width\":500,\"height\":400}", JSON.parseObject(resource.getString("extInfo")).toJSONString());
	}

	@Test
	void labelIsSetOnAResourceAndRemoved() throws Exception {
		uploadOne(product + "_1.jpg");
		JSONObject resource = get("/ops/product/list/" + product).getJSONArray("result").getJSONObject(0);
		// Sets one label of law 1 on the resource, using the id the list reported.
		String body = "{\"productName\":\"" + product + "\",\"labels\":[{\"lawId\":1,\"resourceId\":" + resource.getIntValue("id") + "}]}";
		assertEquals(200, send(HttpMethod.PUT, "/ops/product/set", body).getIntValue("status"));
		JSONArray labels = get("/ops/product/list/" + product).getJSONArray("result").getJSONObject(0).getJSONArray("labels");
		// Law 1 comes back as the label with code cover.
		assertEquals("cover", labels.getJSONObject(0).getString("labelCode"));
		// The download list of law 1 now holds the normal thumbnail path of the labelled file.
		List<Object> paths = get("/ops/product/download/list/1").getJSONObject("result").getJSONArray("pathList");
		assertTrue(paths.contains("/product/normal/" + product + "_1.jpg"));

		// The label is removed by the labelId the list gave.
		rest.exchange(url("/ops/product/label/" + labels.getJSONObject(0).getIntValue("labelId")), HttpMethod.DELETE,
				new HttpEntity<>(headers(MediaType.APPLICATION_JSON)), String.class);
		assertTrue(get("/ops/product/list/" + product).getJSONArray("result").getJSONObject(0).getJSONArray("labels").isEmpty());
	}

	@Test
	void removeDeletesOneResourceThenTheWholeProduct() throws Exception {
		// This endpoint takes the product in the path.
		upload("/ops/product/resource/" + product, "files",
				file(product + "_1.jpg", image(300, 300, "jpg")), file(product + "_2.jpg", image(300, 300, "jpg")));
		awaitFinishAll();
		// With the product in the path, the body is an array of file names, and only _2 is
		// removed.
		send(HttpMethod.PUT, "/ops/product/resource/remove/" + product, "[\"" + product + "_2.jpg\"]");
		assertEquals(1, get("/ops/product/list/" + product).getJSONArray("result").size());
		// No object of _2 is left in the original folder.
		assertTrue(objects(product + "_2").isEmpty());
		// Without the product in the path, the array holds product names, and every file of each
		// listed product is removed from the rows and from all five folders.
		send(HttpMethod.PUT, "/ops/product/resource/remove", "[\"" + product + "\"]");
		assertEquals(0, get("/ops/product/list/" + product).getJSONArray("result").size());
		for (String size : SIZES) {
			assertTrue(objects(size + product).isEmpty(), "size " + size);
		}
	}

	@Test
	void removeKeepsTheObjectsOfAProductWhoseNameStartsAlike() throws Exception {
		String other = product + "9";
		// The second product's id is the first times ten plus nine, so Q123456 gets 1234569 and
		// the name Q1234569.
		jdbc().update("insert into M_PRODUCT (ID, NAME, VALUE) values (?, ?, ?)", Integer.parseInt(product.substring(1)) * 10 + 9, other, "test " + other);
		try {
			uploadOne(product + "_1.jpg");
			uploadOne(other + "_1.jpg");
			send(HttpMethod.PUT, "/ops/product/resource/remove", "[\"" + product + "\"]");
			for (String size : SIZES) {
				// Listing with the removed product's prefix also matches the other product, so in
				// each folder exactly its object may remain: removal did not go by the bare name
				// prefix.
				assertEquals(List.of("product/" + size + other + "_1.jpg"), objects(size + product), "size " + size);
			}
		} finally {
			// The cleanup after each test deletes only the row named product, so this row is
			// deleted here; its resource rows and objects already match product%.
			jdbc().update("delete from M_PRODUCT where NAME = ?", other);
		}
	}

	@Test
	void ruleAndSettingEndpointsAnswer() throws Exception {
		JSONArray laws = get("/ops/product/laws").getJSONArray("result");
		// The laws endpoint is expected to list three laws.
		assertEquals(3, laws.size());
		JSONObject init = send(HttpMethod.POST, "/ops/product/init", "{}").getJSONObject("result");
		assertEquals("http://127.0.0.1:4569/leap", init.getString("ossPath"));
		// groupNames must equal the names of user 893's groups, read directly from GROUPUSER and
		// GROUPS, in the same order.
		assertEquals(jdbc().queryForList("select g.NAME from GROUPUSER u, GROUPS g where u.GROUPID = g.ID and u.USERID = 893",
				String.class), init.getJSONArray("groupNames"));
		// A filterData row may carry the name under NAME or under name, so either key is accepted.
		assertTrue(init.getJSONArray("filterData").stream().anyMatch(r -> product.equals(((JSONObject) r).getString("NAME"))
				|| product.equals(((JSONObject) r).getString("name"))));
		JSONArray check = get("/ops/product/check").getJSONArray("result");
		// The check answer must name this product, for which nothing was uploaded.
		assertTrue(check.toJSONString().contains(product), check.toJSONString());
	}

	@Test
	void uploadOfAWrongFileTypeIsRefusedWithItsCode() throws Exception {
		// A text file named .jpg and a .txt file each give an ERROR event with its own code, 2002
		// and 2003.
		upload("/ops/product/resource", "files", file(product + "_1.jpg", "not an image".getBytes()),
				file(product + "_2.txt", "plain text".getBytes()));
		JSONObject disguised = next(e -> "ERROR".equals(payload(e).getString("message")));
		JSONObject plain = next(e -> "ERROR".equals(payload(e).getString("message")));
		// The two codes are compared as a set, so the test does not depend on the order of the two
		// error events.
		Set<Integer> codes = Set.of(payload(disguised).getIntValue("errorType"), payload(plain).getIntValue("errorType"));
		assertEquals(Set.of(2002, 2003), codes);
		// The batch still ends with FINISH ALL although both files failed, and nothing reaches the
		// bucket or the list.
		awaitFinishAll();
		assertTrue(objects(product).isEmpty());
		assertEquals(0, get("/ops/product/list/" + product).getJSONArray("result").size());
	}

	@Test
	void uploadOfAnUnknownProductIsReportedAndSkipped() throws Exception {
		// NOSUCH before the product name makes a product part with no M_PRODUCT row.
		upload("/ops/product/resource", "files", file("NOSUCH" + product + "_1.jpg", image(300, 300, "jpg")));
		JSONObject check = next(e -> "CHECK".equals(payload(e).getString("type")));
		// The first CHECK event reports 2006 for the file; the next one ends the batch with FAIL
		// ALL.
		assertEquals(2006, payload(check).getIntValue("errorType"));
		assertEquals("FAIL ALL", payload(next(e -> "CHECK".equals(payload(e).getString("type")))).getString("message"));
	}

	@Test
	void uploadWithoutAnEventStreamFailsWith3001() throws Exception {
		// DELETE on /sse/event closes this token's stream.
		rest.exchange(url("/sse/event"), HttpMethod.DELETE, new HttpEntity<>(headers(MediaType.APPLICATION_JSON)), String.class);
		BusinessException e = assertThrows(BusinessException.class, () -> sseHelper.send(token, "x"));
		assertEquals(3001, e.getStatus());
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("files", file(product + "_1.jpg", image(300, 300, "jpg")));
		// The upload is then refused with HTTP 500, which RestTemplate raises as an exception, and
		// no object is written.
		HttpStatusCodeException refused = assertThrows(HttpStatusCodeException.class,
				() -> rest.postForEntity(url("/ops/product/resource"), new HttpEntity<>(form, headers(MediaType.MULTIPART_FORM_DATA)), String.class));
		assertEquals(500, refused.getRawStatusCode());
		assertTrue(objects(product).isEmpty());
	}

	// ~ helpers

	private void uploadOne(String name) throws Exception {
		upload("/ops/product/resource", "files", file(name, image(300, 300, "jpg")));
		awaitFinishAll();
	}

	/**
	 * Each file becomes its own part under the one part name, sent with its file name.
	 */
	private ResponseEntity<String> upload(String path, String part, ByteArrayResource... files) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		for (ByteArrayResource f : files) {
			form.add(part, f);
		}
		return rest.postForEntity(url(path), new HttpEntity<>(form, headers(MediaType.MULTIPART_FORM_DATA)), String.class);
	}

	private void awaitFinishAll() throws InterruptedException {
		// Stops at the first FINISH ALL or FAIL ALL and then requires FINISH ALL, so a failed
		// batch fails the test at once instead of after the 60-second wait.
		JSONObject done = next(e -> "FINISH ALL".equals(payload(e).getString("message"))
				|| "FAIL ALL".equals(payload(e).getString("message")));
		assertEquals("FINISH ALL", payload(done).getString("message"));
	}

	private JSONObject next(Predicate<JSONObject> wanted) throws InterruptedException {
		// 60 seconds in all; each poll waits at most 1 second, so the deadline is checked about
		// once a second.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			JSONObject event = events.poll(1, TimeUnit.SECONDS);
			// An event that does not match is dropped for good, so a later call cannot find it.
			if (event != null && wanted.test(event)) {
				return event;
			}
		}
		throw new AssertionError("no such event on the stream");
	}

	private static JSONObject payload(JSONObject event) {
		Object payload = event.get("payload");
		// The connection event's payload is a plain string. Any payload that is not an object
		// gives an empty object, so the predicates can call getString without a null check.
		return payload instanceof JSONObject ? (JSONObject) payload : new JSONObject();
	}

	private JSONObject get(String path) {
		return JSON.parseObject(rest.exchange(url(path), HttpMethod.GET, new HttpEntity<>(headers(MediaType.APPLICATION_JSON)),
				String.class).getBody());
	}

	private JSONObject send(HttpMethod method, String path, String json) {
		JSONObject answer = JSON.parseObject(rest.exchange(url(path), method,
				new HttpEntity<>(json, headers(MediaType.APPLICATION_JSON)), String.class).getBody());
		// A body that does not parse to an object fails here rather than in the caller.
		assertNotNull(answer);
		return answer;
	}

	private HttpHeaders headers(MediaType type) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(type);
		headers.set("token", token);
		return headers;
	}

	private List<String> objects(String prefix) {
		// Lists every object under product/ plus the prefix; a size folder plus a product name
		// also matches products whose name starts with that name.
		List<Item> items = minioTemplate.fullListItem(minioTemplate.getBucketName(), "product/" + prefix);
		return items.stream().map(Item::objectName).collect(Collectors.toList());
	}

	private String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	private static ByteArrayResource file(String name, byte[] bytes) {
		// ByteArrayResource has no file name of its own, and without one Spring's form writer
		// would not send the part as a file.
		return new ByteArrayResource(bytes) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	/**
	 * Also used by ImageRulesTest. Makes an RGB image of the given size with its top-left quarter
	 * filled, encoded in the named format.
	 */
	static byte[] image(int width, int height, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, width / 2, height / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write answers false when no writer exists for the format; the check turns that
		// into a failure instead of empty bytes.
		assertFalse(!ImageIO.write(image, format, out));
		return out.toByteArray();
	}
}
