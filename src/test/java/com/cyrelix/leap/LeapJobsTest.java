/*
 * Runs the pivot query, the table metadata builder and the size-grid save against the test
 * database, and checks the rows each one produces. orderPivot builds one pivot request over the
 * items of an order. The two query tests run it through QueryBuilder, sometimes after changing its
 * sort or row groups. root supplies the acting user, and this class's QueryEngine supplies the
 * connections. The table test reads ad_table and ad_column back after TableBuilder writes them,
 * and the grid test posts SaveGrid commands through misc and reads b_soitem after each one.
 */
package com.cyrelix.leap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import cn.lannolin.leap.meta.TableBuilder;
import cn.lannolin.leap.report.dto.AdTableQueryDef;
import cn.lannolin.leap.report.dto.Dimension;
import cn.lannolin.leap.report.dto.Measure;
import cn.lannolin.leap.report.query.DataRequest;
import cn.lannolin.leap.report.query.DataResult;
import cn.lannolin.leap.report.query.QueryBuilder;
import cn.lannolin.leap.report.query.SortModel;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.util.NDSRuntimeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The leap jobs that LeapCommandsTest leaves: the pivot query, the metadata builder and
 * the size matrix saving real cells.
 */
class LeapJobsTest extends LeapTestSupport {

	/**
	 * Every test takes its connections from this engine. doQueryJSONArray and doQueryInt run on
	 * the engine itself, not on the connection opened in the try block.
	 */
	private final QueryEngine engine = QueryEngine.getInstance();

	/**
	 * Builds a new UserWebImpl on each call, initialised with 893. QueryBuilder, TableBuilder and
	 * the RatioFinder of SizeRulesTest all receive it as their user.
	 */
	static UserWebImpl root() throws Exception {
		UserWebImpl uw = new UserWebImpl();
		uw.init(893);
		return uw;
	}

	/**
	 * The quantities of the items of an order, by product (rows) and size (pivot columns)
	 */
	static DataRequest orderPivot(int orderId) {
		// The query def names its fields by column link. The same Dimension and Measure objects
		// are then reused in the pivot parameters, so the pivot refers to the very fields it
		// declared.
		AdTableQueryDef qdf = new AdTableQueryDef();
		qdf.setId("so_qty");
		qdf.setTableName("B_SOITEM");
		Dimension pdt = new Dimension();
		pdt.setId("pdt");
		pdt.setClink("B_SOITEM.M_PRODUCT_ID");
		Dimension size = new Dimension();
		size.setId("size");
		size.setClink("B_SOITEM.M_ATTRIBUTESETINSTANCE_ID");
		Measure qty = new Measure();
		qty.setId("qty");
		qty.setClink("B_SOITEM.QTY");
		qdf.setFields(new ArrayList<>(Arrays.asList(pdt, size, qty)));
		DataRequest req = new DataRequest();
		req.setQueryDef(qdf);
		// The condition is one string that joins the operator and the id, so orderPivot(31) keeps
		// the items whose B_SO_ID matches =31.
		req.setFilter(new Expression(new ColumnLink("B_SOITEM.B_SO_ID"), "=" + orderId, null));
		req.getPivotParam().setPivotMode(true);
		req.getPivotParam().setRowGroupCols(Arrays.asList(pdt));
		req.getPivotParam().setPivotCols(Arrays.asList(size));
		req.getPivotParam().setValueCols(new ArrayList<>(Arrays.asList(qty)));
		return req;
	}

	@Test
	void queryBuilderPivotsAnOrderBySizeAndSortsItsRows() throws Exception {
		try (Connection conn = engine.getConnection()) {
			// Order 31 has two products. PANTS has no item of size 202, so its second value cell
			// is null.
			DataResult result = new QueryBuilder(orderPivot(31), root(), conn).doQuery();
			// product names (AK of the product), then the sum of each size (ASI 201, 202) in a column
			assertEquals("[[\"PANTS\",2,null],[\"TSHIRT\",5,3]]", result.getRows().toString());
			// Column 0 is the row group, so column 1 is the first value column: it carries its
			// pivot value 201 followed by the measure id.
			assertEquals(Arrays.asList("201", "qty"), result.getColumns().get(1).getPivotValues());
			// Value columns are keyed m1, m2 in pivot order, and a sort model uses that key to
			// name them.
			assertEquals("m2", result.getColumns().get(2).getKey());

			// sorted by the product, descending; a sort on a column not selected is left out
			DataRequest sorted = orderPivot(31);
			sorted.getPivotParam().setSortModel(Arrays.asList(sort("no_such", "asc"), sort("pdt", "desc")));
			assertEquals("[[\"TSHIRT\",5,3],[\"PANTS\",2,null]]", new QueryBuilder(sorted, root(), conn).doQuery().getRows().toString());
		}
	}

	@Test
	void queryBuilderSortsAPivotByAValueColumn() throws Exception {
		try (Connection conn = engine.getConnection()) {
			// m1 is the quantity of size 201
			DataRequest sorted = orderPivot(31);
			// TSHIRT has 5 of size 201 against 2 for PANTS, so sorting m1 descending puts it
			// first.
			sorted.getPivotParam().setSortModel(Arrays.asList(sort("m1", "desc")));
			assertEquals("[[\"TSHIRT\",5,3],[\"PANTS\",2,null]]", new QueryBuilder(sorted, root(), conn).doQuery().getRows().toString());

			DataRequest ungrouped = orderPivot(31);
			// With no row group, the whole order collapses into one row of totals: size 201 is 2 +
			// 5 = 7 and size 202 is 3. The sort then has only that single row to order.
			ungrouped.getPivotParam().setRowGroupCols(new ArrayList<>());
			ungrouped.getPivotParam().setSortModel(Arrays.asList(sort("m1", "desc")));
			assertEquals("[[7,3]]", new QueryBuilder(ungrouped, root(), conn).doQuery().getRows().toString());
		}
	}

	private static SortModel sort(String colId, String direction) {
		SortModel sort = new SortModel();
		sort.setColId(colId);
		sort.setSort(direction);
		return sort;
	}

	@Test
	void tableBuilderCreatesTheTableAndColumnRowsOfADatabaseTable() throws Exception {
		try (Connection conn = engine.getConnection()) {
			// The builder is given the lower-case table name, but the rows checked below are found
			// under the upper-case name C_CUSTOMER.
			TableBuilder builder = new TableBuilder("c_customer", root(), conn);
			// a table without metadata needs the category it is to be put in
			assertEquals("Need table category value", assertThrows(NDSRuntimeException.class, builder::prepareMetadata).getMessage());
			builder.setTableCategory("2");
			builder.prepareMetadata();
			builder.updateDB();
		}
		JSONArray table = engine.doQueryJSONArray("select t.id, t.ad_tablecategory_id, pk.dbname, ak.dbname, d.name from ad_table t"
				+ " join ad_column pk on pk.id=t.pk_column_id join ad_column ak on ak.id=t.ak_column_id join directory d on d.id=t.directory_id"
				+ " where t.name='C_CUSTOMER'", new Object[0]);
		// the unique index makes CODE the alternate key; the table gets a security directory
		assertEquals("[2,\"ID\",\"CODE\",\"C_CUSTOMER_LIST\"]", new JSONArray(table.getJSONArray(0).toList().subList(1, 5)).toString());
		int tableId = table.getJSONArray(0).getInt(0);
		// Only active columns are read, and only these three, sorted by dbname so the expected
		// array has a fixed order.
		JSONArray columns = engine.doQueryJSONArray("select dbname, nullable, ref_table_id from ad_column where ad_table_id=? and isactive='Y'"
				+ " and dbname in ('CODE', 'M_PRODUCT_ID', 'ADDRESS') order by dbname", new Object[] { tableId });
		// the foreign key refers to M_PRODUCT (703); NOT NULL is kept
		assertEquals("[[\"ADDRESS\",\"Y\",null],[\"CODE\",\"N\",null],[\"M_PRODUCT_ID\",\"Y\",703]]", columns.toString());
		// Eleven columns are expected in all, not counting any whose dbname contains a plus sign.
		assertEquals(11, engine.doQueryInt("select count(*) from ad_column where ad_table_id=? and dbname not like '%+%'", new Object[] { tableId }));
	}

	@Test
	void saveGridMergesTheCellsOfAnOrderAndRollsBackANegativeValue() {
		// Two cells of product 22 in order 32, at size index 0 and 1, are both reported back as
		// updated.
		JSONObject first = saveGrid(cell(0, 4), cell(1, 6));
		assertEquals(2, first.getJSONObject("result").getJSONArray("updateCells").length(), first.toString());
		// the same cell again updates its row
		saveGrid(cell(0, 5));
		// Index 0 became ASI 201 and index 1 became ASI 202. Ordering by the ASI keeps the
		// expected pairs stable.
		String sql = "select m_attributesetinstance_id, qty from b_soitem where b_so_id=32 and m_product_id=22 order by 1";
		assertEquals("[[201,5],[202,6]]", engine.doQueryJSONArray(sql, new Object[0]).toString());

		// One valid cell and one negative cell are sent. Only the negative one appears in
		// errCells, yet the table still holds 5 and 6, so the valid 1 was not saved either.
		JSONObject bad = saveGrid(cell(0, 1), cell(1, -1));
		JSONArray errors = bad.getJSONObject("result").getJSONArray("errCells");
		assertEquals(1, errors.length(), bad.toString());
		assertTrue(errors.getJSONObject(0).getBoolean("error"));
		assertEquals("[[201,5],[202,6]]", engine.doQueryJSONArray(sql, new Object[0]).toString());
	}

	/**
	 * r is the product id as text and c is the index of the size column; s and v2 are passed as
	 * they stand.
	 */
	private static JSONObject cell(int sizeIndex, int value) {
		return new JSONObject().put("r", "22").put("c", sizeIndex).put("s", 0).put("v2", value);
	}

	private JSONObject saveGrid(JSONObject... cells) {
		JSONObject ret = misc("cn.lannolin.leap.size.cmd.SaveGrid", new JSONObject()
				.put("filters", new JSONObject().put("table", "b_so").put("id", 32)).put("cells", new JSONArray(cells)));
		// This is checked on every call, including the rejected save: a bad cell is reported
		// inside result, not through a non-zero code.
		assertEquals(0, ret.getInt("code"), ret.toString());
		return ret;
	}
}
