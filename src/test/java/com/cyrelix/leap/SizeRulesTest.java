/*
 * Tests the size-matrix helpers directly. SizeAllocationStrategy splits a total by percentages,
 * MultilevelSummary adds group total rows, and RatioFinder finds each product's size ratios and
 * keeps them in Redis. The allocation cases trace how rounding leftovers and ratio sums are
 * handled. The summary test feeds rows one at a time, because totals appear only when a group
 * ends. The ratio test clears its cache key, runs the finder once from the database, then runs it
 * again after writing into the cached hash.
 */
package com.cyrelix.leap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import cn.lannolin.leap.size.RatioFinder;
import cn.lannolin.leap.size.dto.RatioRequest;
import cn.lannolin.leap.size.dto.SizeGroupSet;
import cn.lannolin.leap.size.util.MultilevelSummary;
import cn.lannolin.leap.size.util.SizeAllocationStrategy;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.util.NDSException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.Jedis;

/**
 * The rules of the size matrix: quantities split by ratio, group summary rows, size ratios found
 * and cached.
 */
class SizeRulesTest extends LeapTestSupport {

	/**
	 * Used to clear, inspect and change the ratio cache by key. The finder itself is given a Jedis
	 * from WebUtils.
	 */
	@Autowired
	private StringRedisTemplate redis;

	@Test
	void allocationSplitsTheQuantityByRatioAndGivesTheRoundingToTheLargestShare() throws Exception {
		// 20, 30 and 50 percent of 10 are 2, 3 and 5, all whole numbers, so no rounding is left
		// over.
		assertEquals("[2,3,5]", new SizeAllocationStrategy(10, new float[] { 20, 30, 50 }).getQty().toString());
		// 3.33 + 3.33 + 3.34 round to 9: the one left goes to the size furthest below its share
		assertEquals("[3,3,4]", new SizeAllocationStrategy(10, new float[] { 33.3f, 33.3f, 33.4f }).getQty().toString());
		// 0.5 + 0.5 round to 2: on a tie the later size gives one back
		assertEquals("[1,0]", new SizeAllocationStrategy(1, new float[] { 50, 50 }).getQty().toString());
	}

	@Test
	void allocationNeedsRatiosSummingToAHundredUnlessTold() throws Exception {
		// 40 + 50 is 90, outside the tolerance, so getQty throws a message starting with the
		// @sum_ratio_to_100@ marker.
		NDSException e = assertThrows(NDSException.class, () -> new SizeAllocationStrategy(10, new float[] { 40, 50 }).getQty());
		assertTrue(e.getMessage().startsWith("@sum_ratio_to_100@"), e.getMessage());
		// within the tolerance of 1
		assertEquals("[5,5]", new SizeAllocationStrategy(10, new float[] { 49.8f, 49.8f }).getQty().toString());
		// Without the check the full 10 is still handed out. 40% gives 4 and 50% gives 5, and the
		// one left over goes to the larger share, making 6.
		assertEquals("[4,6]", new SizeAllocationStrategy(10, new float[] { 40, 50 }).getQtyWithNotCheckHundredPercentage().toString());
	}

	@Test
	void summaryRowsCloseEachGroupBeforeTheNextAndAfterTheLastRow() {
		SizeGroupSet qty = new SizeGroupSet();
		qty.setName("QTY");
		MultilevelSummary summary = new MultilevelSummary();
		// The configuration groups by the product column and sums the qty set. The column links
		// list the product column first and the order column second, matching the two cells each
		// row passes.
		summary.initSummaryInfo("[{\"groupColumns\":[\"B_SOITEM.M_PRODUCT_ID\"],\"sumSgSets\":[\"qty\"]}]",
				new ArrayList<>(Arrays.asList(qty)), Arrays.asList(new ColumnLink("B_SOITEM.M_PRODUCT_ID"), new ColumnLink("B_SOITEM.B_SO_ID")));
		assertTrue(summary.isNeedSummary());

		// While the product stays A no total is due, so each call returns only the row itself.
		assertEquals(1, row(summary, "A", 1, 2).length());
		assertEquals(1, row(summary, "A", 3, null).length());
		// This is set before the final row is passed, so that call also closes the last group and
		// returns B's total after its row.
		summary.setLastRow(true);
		JSONArray out = row(summary, "B", 5, 5);
		// the total of A, the row of B, the total of B
		assertEquals(3, out.length(), out.toString());
		JSONObject totalA = out.getJSONObject(0);
		assertTrue(totalA.getBoolean("summaryFlag"));
		// The total row puts the group's label with a suffix in the first cell and leaves the
		// order cell empty.
		assertEquals("[\"A_合计\",\"\"]", totalA.getJSONArray("c").toString());
		// Size by size, A's totals are 1 + 3 = 4 and 2; the JSON null adds nothing.
		assertEquals("[[4,2]]", totalA.getJSONArray("s").toString());
		assertEquals("B", out.getJSONObject(1).getString("r"));
		assertEquals("[[5,5]]", out.getJSONObject(2).getJSONArray("s").toString());
	}

	private static JSONArray row(MultilevelSummary summary, String product, Integer v1, Integer v2) {
		// Each row carries the product and order 31 as its cells, plus one size group of two
		// quantities. A missing quantity is sent as JSONObject.NULL.
		JSONArray cells = new JSONArray().put(product).put(31);
		ArrayList<JSONArray> sg = new ArrayList<>(Arrays.asList(new JSONArray().put(v1 == null ? JSONObject.NULL : v1).put(v2 == null ? JSONObject.NULL : v2)));
		return summary.getRowAndSummaryRows(new JSONObject().put("r", product), cells, sg);
	}

	@Test
	void ratioFinderGivesEachRowItsProductRatiosAndReadsThemFromRedisOnceCached() throws Exception {
		Database db = Database.getInstance();
		// The cache key below contains the default schema, and the thread is set to that same
		// schema for the finder. The finally block clears it.
		db.setLocalThreadSchema(db.getDefaultSchema());
		String key = "portal:sr:" + db.getDefaultSchema() + ":b_sizeratio:match0:31";
		// The key is deleted first so that the first lookup cannot be answered from an earlier
		// run's cache.
		redis.delete(key);
		RatioRequest request = new RatioRequest();
		request.setItemTable("B_SOITEM");
		request.setMasterTable("B_SO");
		request.setObjectId(31);
		try (Connection conn = QueryEngine.getInstance().getConnection(); Jedis jedis = WebUtils.getJedis()) {
			// ratioKeys maps each product id to the id of its ratio row. ratioValuesOfMap maps
			// that id to the ratio of each size.
			JSONObject found = new RatioFinder(request, LeapJobsTest.root(), conn, jedis).getSizeRatios().toJSONObject();
			// TSHIRT (21) has the ratios of rows 61 (S) and 62 (M), the smaller id names them; PANTS (22) has none
			assertEquals(61, found.getJSONObject("ratioKeys").getInt("21"));
			assertEquals(-1, found.getJSONObject("ratioKeys").getInt("22"));
			JSONObject ratios = found.getJSONObject("ratioValuesOfMap").getJSONObject("61");
			assertEquals(0.6, ratios.getDouble("S"), 0.0001);
			assertEquals(0.4, ratios.getDouble("M"), 0.0001);
			// The entry is written with an expiry of about a day. The lower bound leaves room for
			// time that passes before the check.
			long ttl = redis.getExpire(key);
			assertTrue(ttl > 23 * 3600 && ttl <= 24 * 3600, "ttl " + ttl);

			// the cached hash answers the next request
			redis.opsForHash().put(key, "PANTS", "{\"id\":99,\"r\":{\"M\":1}}");
			found = new RatioFinder(request, LeapJobsTest.root(), conn, jedis).getSizeRatios().toJSONObject();
			assertEquals(99, found.getJSONObject("ratioKeys").getInt("22"));
		} finally {
			// The key is removed in finally as well, so the changed entry does not outlive the
			// test.
			redis.delete(key);
			db.clearLocalThreadSchema();
		}
	}
}
