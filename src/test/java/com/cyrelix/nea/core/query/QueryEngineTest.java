/*
 * Exercises QueryEngine against the program's database through its singleton instance. Each test
 * inserts rows under a random name or table and checks what the engine wrote or returned. It then
 * removes them in a finally block or by rolling back, so a run leaves none of its rows behind.
 * Calls that take a Connection run inside that caller-owned transaction, and the helper below
 * keeps the names of repeated runs apart.
 */
package com.cyrelix.nea.core.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * QueryEngine on the program's database: parameter binding, batches, stored procedures (the H2
 * aliases of stubs/com/cyrelix/h2) and get_sequences.
 */
class QueryEngineTest extends AppTestSupport {

	/**
	 * Appends the first ten hex characters of a random UUID with its dashes removed, so a prefix
	 * such as "kb" gives a 12-character name that another run is unlikely to share.
	 */
	private static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	/**
	 * Each parameter is bound by its Java class: an Integer id, a String, a Character flag, a
	 * java.util.Date, a Java null and JSONObject.NULL. The assertions show that both kinds of null
	 * end up as SQL NULL.
	 */
	@Test
	void parametersBindByTheirJavaType() {
		QueryEngine engine = QueryEngine.getInstance();
		String name = unique("kb");
		Calendar cal = Calendar.getInstance();
		// Milliseconds are cleared so the stored timestamp is exactly the time set here, down to
		// the second.
		cal.set(2024, Calendar.MARCH, 5, 14, 30, 15);
		cal.set(Calendar.MILLISECOND, 0);
		// The id is taken from the users sequence before the try, so the finally block can delete
		// exactly this row even when the insert or an assertion fails.
		int id = engine.getSequence("users", null);
		try {
			engine.executeUpdate("insert into users (id, name, isactive, creationdate, truename, description) values (?,?,?,?,?,?)",
					new Object[] { id, name, 'N', cal.getTime(), null, JSONObject.NULL });
			// to_char formats the date inside the database, so the check compares a fixed text
			// form instead of a driver-specific date object.
			JSONObject row = engine.doQueryObject(
					"select name, isactive, to_char(creationdate,'YYYY-MM-DD HH24:MI:SS') cdate, truename, description from users where id=?",
					new Object[] { id });
			assertEquals(name, row.getString("name"));
			assertEquals("N", row.getString("isactive"));
			assertEquals("2024-03-05 14:30:15", row.getString("cdate"));
			// doQueryObject leaves NULL columns out of the returned object, so has() is false for
			// both null inputs.
			assertFalse(row.has("truename"));
			assertFalse(row.has("description"));
		} finally {
			engine.executeUpdate("delete from users where id=?", new Object[] { id });
		}
	}

	/**
	 * SaveFavSearch passes the CLOB value as a StringBuilder; long strings go as Clob too.
	 */
	@Test
	void stringBuilderAndLongStringsGoIntoClobColumns() {
		QueryEngine engine = QueryEngine.getInstance();
		String name = unique("kc");
		// A 5000-character value, read back by its length, shows that the long-String path stores
		// the whole text without truncation.
		char[] big = new char[5000];
		Arrays.fill(big, 'x');
		try {
			// get_sequences runs inside the SQL, so the ids come from the database. The second
			// insert leaves ad_table_id and qlcid out.
			engine.executeUpdate("insert into ad_user_query(id,user_id,ad_table_id,qlcid,name,queryobj) values (get_sequences('ad_user_query'), ?,?,?,?,?)",
					new Object[] { 893, 1, 1, name, new StringBuilder("<expr/>") });
			engine.executeUpdate("insert into ad_user_query(id,user_id,name,queryobj) values (get_sequences('ad_user_query'), ?,?,?)",
					new Object[] { 893, name, new String(big) });
			// Ordering by id returns the rows in insert order, relying on get_sequences handing
			// out increasing ids.
			JSONArray rows = engine.doQueryJSONArray("select queryobj from ad_user_query where name=? order by id", new Object[] { name });
			// one column: each row is its value
			assertEquals("<expr/>", rows.getString(0));
			assertEquals(5000, rows.getString(1).length());
		} finally {
			// Deleting by the unique name removes both rows without needing their generated ids.
			engine.executeUpdate("delete from ad_user_query where name=?", new Object[] { name });
		}
	}

	@Test
	void aBatchCountsTheRowsOfAllItsStatements() {
		QueryEngine engine = QueryEngine.getInstance();
		String name = unique("kl");
		// One connection is passed to every call below, so all of them share one transaction that
		// is rolled back at the end.
		Connection conn = engine.getConnection();
		try {
			conn.setAutoCommit(false);
			List<Object[]> params = new ArrayList<>();
			params.add(new Object[] { name + "1" });
			params.add(new Object[] { name + "2" });
			// executeUpdateList runs the statement once per parameter array and returns the summed
			// row count: two arrays of one insert each give 2.
			assertEquals(2, engine.executeUpdateList("insert into users (id, name) values (get_sequences('users'), ?)", params, conn));
			// The pattern name + "%" matches both inserted names, so the update reports 2 rows.
			assertEquals(2, engine.executeUpdate("update users set sgrade=5 where name like ?", new Object[] { name + "%" }, conn));
			// An empty parameter list runs nothing and returns 0, so this unconditional delete
			// never reaches the table.
			assertEquals(0, engine.executeUpdateList("delete from users", Collections.emptyList(), conn));
			conn.rollback();
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			engine.closeConnection(conn);
		}
		// Runs outside the rolled-back connection, so a 0 here means neither the inserts nor the
		// update were committed.
		assertEquals(0, engine.doQueryInt("select count(*) from users where name like ?", new Object[] { name + "%" }));
	}

	/**
	 * ExportAdSingleColCmd's call: bs_create_single_col(column id) writes the column and its limit
	 * values into BS_SQL_SCRIPT, in the caller's transaction.
	 */
	@Test
	void storedProcedureRunsInTheCallersTransaction() throws Exception {
		QueryEngine engine = QueryEngine.getInstance();
		Connection conn = engine.getConnection();
		try {
			conn.setAutoCommit(false);
			// Clears earlier script rows of these types so the query below sees only what the
			// procedure writes. The rollback in finally restores them.
			engine.executeUpdate("delete from bs_sql_script where type_ in ('column','limitgroup','limit')", conn);
			// USERS.ISACTIVE, with the limit value group Y/N
			SPResult r = engine.executeStoredProcedure("bs_create_single_col", Collections.singletonList(11), false, conn);
			assertTrue(r.isSuccessful());
			// Queried on the same connection because the procedure's rows are not committed yet.
			JSONArray rows = engine.doQueryJSONArray("select type_, script from bs_sql_script where type_ in ('column','limitgroup','limit') order by tag, name",
					new Object[0], conn);
			assertTrue(rows.length() > 3);
			assertEquals("limitgroup", rows.getJSONArray(0).getString(0));
			String all = rows.toString();
			assertTrue(all.contains("USERS.ISACTIVE"), all);
			// An AD_COLUMN id that does not exist makes the procedure fail, and the engine raises
			// it as a QueryException carrying the procedure's message.
			QueryException e = assertThrows(QueryException.class,
					() -> engine.executeStoredProcedure("bs_create_single_col", Collections.singletonList(-7), false, conn));
			assertTrue(e.getMessage().contains("column not found"), e.getMessage());
		} finally {
			// Rolling back in finally also undoes the delete above, whichever assertion failed.
			conn.rollback();
			engine.closeConnection(conn);
		}
	}

	/**
	 * PermissionShell creates GROUPPERM_BAK_&lt;date&gt; and inserts into it with get_sequences at
	 * once: the missing sequence is made, after the largest id of the table.
	 */
	@Test
	void getSequencesMakesTheMissingSequenceOfATableMadeAtRunTime() {
		QueryEngine engine = QueryEngine.getInstance();
		// Upper-cased so the table name and the SEQ_ sequence dropped at the end match the case H2
		// uses for unquoted identifiers.
		String table = unique("KS_").toUpperCase();
		engine.executeUpdate("create table " + table + " (id number(10), grouppermid number(10), uiobj clob)");
		try {
			// Row id 41 sets the table's largest id before any sequence for it exists.
			engine.executeUpdate("insert into " + table + " (id, grouppermid) values (41, 1)");
			// get_sequences receives the lower-case name yet finds the table. With no sequence yet
			// it creates one that starts after the largest id, so this row gets 41 + 1 = 42.
			engine.executeUpdate("insert into " + table + " (id, grouppermid, uiobj) values (get_sequences('" + table.toLowerCase() + "'), ?, ?)",
					new Object[] { 2, new StringBuilder("{}") });
			assertEquals(42, engine.doQueryInt("select id from " + table + " where grouppermid=2", null));
			// The sequence now exists and continues from there: the next value is 43.
			assertEquals(43, engine.getSequence(table, null));
		} finally {
			engine.executeUpdate("drop table " + table);
			// "if exists" lets the cleanup pass when the sequence was never created.
			engine.executeUpdate("drop sequence if exists SEQ_" + table);
		}
	}

	@Test
	void aFailingStatementGivesAQueryExceptionNamingTheSql() {
		QueryException e = assertThrows(QueryException.class,
				() -> QueryEngine.getInstance().executeUpdate("update no_such_table set x=?", new Object[] { 1 }));
		// The message has to carry the failing statement after "sql=" so that it identifies the
		// SQL.
		assertTrue(e.getMessage().contains("sql=update no_such_table"), e.getMessage());
		// doQueryInt is expected to give -1 instead of throwing for a value that is not a number,
		// here the name of user 893 (root).
		assertEquals(-1, QueryEngine.getInstance().doQueryInt("select name from users where id=893", null));
	}
}
