/*
 * Builds QueryRequestImpl objects on table 1 (USERS) and runs them through QueryEngine against
 * three rows added once for the whole class. The per-class lifecycle lets the non-static
 * @BeforeAll and @AfterAll methods add the rows before any test and delete them by prefix after
 * all of them. Each test filters on the prefix so it sees only these rows.
 */
package com.cyrelix.nea.core.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * QueryRequestImpl's SQL for a selection with a filter, an order and a range, run on the program's
 * database by QueryEngine over three users of its own (USERS columns: 4 NAME, 13 SGRADE, 24 OWNERID
 * referring to USERS).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QueryRequestTest extends AppTestSupport {

	/**
	 * Eight characters of a random UUID keep repeated runs apart; the names become PREFIX_a,
	 * PREFIX_b and PREFIX_c.
	 */
	static final String PREFIX = "kq" + UUID.randomUUID().toString().substring(0, 8);

	@BeforeAll
	void addUsers() {
		QueryEngine engine = QueryEngine.getInstance();
		String[] names = { "a", "b", "c" };
		// The grades are out of name order (a=3, b=1, c=2), so sorting by grade visibly reorders
		// the rows.
		int[] grades = { 3, 1, 2 };
		for (int i = 0; i < names.length; i++) {
			// Owner 893 is the row the reference column in the first test resolves to "root".
			engine.executeUpdate("insert into users (id, name, sgrade, ownerid, isactive) values (get_sequences('users'), ?, ?, 893, 'Y')",
					new Object[] { PREFIX + "_" + names[i], grades[i] });
		}
	}

	@AfterAll
	void removeUsers() {
		QueryEngine.getInstance().executeUpdate("delete from users where name like ?", new Object[] { PREFIX + "%" });
	}

	private static QueryRequestImpl request(QuerySession session) {
		QueryRequestImpl req = QueryEngine.getInstance().createRequest(session);
		// Every request starts on main table 1, USERS, so the column ids used below must be USERS
		// columns.
		req.setMainTable(1);
		return req;
	}

	@Test
	void filterOrderAndRangeGiveTheExpectedRowsAndTotal() {
		QueryRequestImpl req = request(null);
		req.addSelection(4);
		req.addSelection(13);
		// The path 24 then 4 follows OWNERID to the referenced user and selects that user's NAME.
		req.addSelection(new int[] { 24, 4 }, false, null);
		// A trailing % on NAME limits the rows to this class's three users, which is why the total
		// is 3.
		req.addParam(4, PREFIX + "%");
		// Descending by SGRADE gives a(3), c(2), b(1). A range starting at 1 skips the first row,
		// so c and then b come back, while the total still counts all 3.
		req.setOrderBy(new int[] { 13 }, false);
		req.setRange(1, 5);

		QueryResult result = QueryEngine.getInstance().doQuery(req);
		assertEquals(3, result.getTotalRowCount());
		assertTrue(result.next());
		assertEquals(PREFIX + "_c", result.getString(1));
		assertEquals(2, ((Number) result.getObject(2)).intValue());
		assertEquals("root", result.getString(3));
		assertTrue(result.next());
		assertEquals(PREFIX + "_b", result.getString(1));
		assertFalse(result.next());
	}

	@Test
	void sessionVariablesInTheFilterTakeTheSessionValues() {
		QuerySessionImpl session = new QuerySessionImpl();
		session.setAttribute("USER_NAME", PREFIX + "_b");
		QueryRequestImpl req = request(session);
		req.addSelection(13);
		// =$USER_NAME$ takes the session's USER_NAME attribute, so only user _b, with grade 1,
		// matches.
		req.addParam(4, "=$USER_NAME$");
		assertEquals(1, QueryEngine.getInstance().getTotalResultRowCount(req));
		QueryResult result = QueryEngine.getInstance().doQuery(req);
		assertTrue(result.next());
		assertEquals("1", result.getString(1));
	}

	@Test
	void aColumnOfAnotherTableIsRejected() {
		QueryRequestImpl req = request(null);
		// GROUPS.NAME does not start in USERS
		QueryException e = org.junit.jupiter.api.Assertions.assertThrows(QueryException.class, () -> req.addSelection(28));
		// The selection is refused when it is added, before any SQL is built or run.
		assertTrue(e.getMessage().contains("does not start in table USERS"));
	}
}
