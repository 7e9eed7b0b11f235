/*
 * Checks how Expression combines and parses conditions by running each expression as a query on
 * USERS and seeing which of this class's three rows it selects. The rows are inserted once before
 * all tests and deleted by name prefix after them; the per-class lifecycle lets these hooks be
 * instance methods. names puts the prefix filter and the expression under test into one request
 * and returns the names without the prefix, so a list like [a, b] names the rows selected.
 */
package com.cyrelix.nea.core.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Expression's combination and conditions, read through a query on USERS (rows of its own:
 * names &lt;prefix&gt;_a/_b/_c with SGRADE 3/1/null).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExpressionTest extends AppTestSupport {

	/**
	 * The random 8-character part keeps these rows apart from others and from earlier runs; PREFIX
	 * is 10 characters long.
	 */
	static final String PREFIX = "ke" + UUID.randomUUID().toString().substring(0, 8);

	@BeforeAll
	void addUsers() {
		String sql = "insert into users (id, name, sgrade) values (get_sequences('users'), ?, ?)";
		QueryEngine.getInstance().executeUpdate(sql, new Object[] { PREFIX + "_a", 3 });
		QueryEngine.getInstance().executeUpdate(sql, new Object[] { PREFIX + "_b", 1 });
		// null leaves SGRADE empty for row c, the case the null conditions test.
		QueryEngine.getInstance().executeUpdate(sql, new Object[] { PREFIX + "_c", null });
	}

	@AfterAll
	void removeUsers() {
		QueryEngine.getInstance().executeUpdate("delete from users where name like ?", new Object[] { PREFIX + "%" });
	}

	private static Expression on(String column, String condition) {
		return new Expression(new ColumnLink(column), condition);
	}

	/** Names (without prefix) of the own users the expression selects, by name. */
	private static List<String> names(Expression expr) {
		QueryRequestImpl req = QueryEngine.getInstance().createRequest(null);
		req.setMainTable(1);
		req.addSelection(4);
		// The prefix condition limits the result to this class's rows; the results show that both
		// params apply at once.
		req.addParam(on("USERS.NAME", PREFIX + "%"));
		req.addParam(expr);
		// Sorting on the name column gives the a, b, c order that the expected lists use.
		req.setOrderBy(new int[] { 4 }, true);
		QueryResult r = QueryEngine.getInstance().doQuery(req);
		List<String> ret = new ArrayList<>();
		while (r.next()) {
			// Strips the prefix and its underscore: PREFIX.length() + 1 is 11, so PREFIX + "_a"
			// gives "a".
			ret.add(r.getString(1).substring(PREFIX.length() + 1));
		}
		return ret;
	}

	@Test
	void andOrCombinationsNest() {
		// With grades 3, 1 and null: OR of =1 and =3 gives a and b; AND with <2 keeps b (grade 1);
		// AND NOT =1 keeps a.
		Expression grade1or3 = on("USERS.SGRADE", "=1").combine(on("USERS.SGRADE", "=3"), Expression.SQL_OR);
		assertEquals(List.of("a", "b"), names(grade1or3));
		assertEquals(List.of("b"), names(grade1or3.combine(on("USERS.SGRADE", "<2"), Expression.SQL_AND)));
		assertEquals(List.of("a"), names(grade1or3.combine(on("USERS.SGRADE", "=1"), Expression.SQL_AND_NOT)));
	}

	@Test
	void combiningWithAnEmptyExpressionKeepsTheOtherNegatedForNot() {
		Expression grade1 = on("USERS.SGRADE", "=1");
		// Combining with an empty expression returns the other expression itself, for both AND and
		// OR.
		assertSame(grade1, grade1.combine(new Expression(), Expression.SQL_AND));
		assertSame(grade1, new Expression().combine(grade1, Expression.SQL_OR));
		// With an empty left side, AND NOT yields the negated right side. NOT (SGRADE = 1) keeps
		// a, while c drops out because a null grade compares as unknown in SQL.
		assertEquals(List.of("a"), names(new Expression().combine(grade1, Expression.SQL_AND_NOT)));
		// parseCombination ignores case and extra spaces and reads | as OR; the text "9" gives
		// SQL_AND.
		assertEquals(Expression.SQL_OR_NOT, Expression.parseCombination(" OR  not "));
		assertEquals(Expression.SQL_OR, Expression.parseCombination("|"));
		assertEquals(Expression.SQL_AND, Expression.parseCombination("9"));
	}

	@Test
	void conditionsForNullRangesAndValueLists() {
		// An empty value after = selects the null grade and <>null selects the others. 2~ is a
		// lower bound (grade 3 passes) and ~2 an upper bound (grade 1 passes).
		assertEquals(List.of("c"), names(on("USERS.SGRADE", "=")));
		assertEquals(List.of("a", "b"), names(on("USERS.SGRADE", "<>null")));
		assertEquals(List.of("a"), names(on("USERS.SGRADE", "2~")));
		assertEquals(List.of("b"), names(on("USERS.SGRADE", "~2")));
		// A value list in "in (...)" form is accepted as the condition.
		assertEquals(List.of("a", "c"), names(on("USERS.NAME", "in ('" + PREFIX + "_a','" + PREFIX + "_c')")));
		// parseORExpr splits on commas, semicolons and newlines. 7 matches nobody, so 1 and 3 give
		// b and a.
		assertEquals(List.of("a", "b"), names(Expression.parseORExpr(new ColumnLink("USERS.SGRADE"), "1, 3;\n7")));
	}

	@Test
	void theXmlFormReadsBackToTheSameFilter() {
		Expression expr = on("USERS.SGRADE", "=1").combine(on("USERS.NAME", PREFIX + "_a"), Expression.SQL_OR);
		// The description holds < and &, which the XML form must escape to read back unchanged.
		expr.setDescription("grade < & name");
		Expression back = Expression.parse(expr.toString());
		assertEquals(expr.toString(), back.toString());
		assertEquals(List.of("a", "b"), names(back));
		// A blank string parses to an empty expression.
		assertTrue(Expression.parse(" ").isEmpty());
	}
}
