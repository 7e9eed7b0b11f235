/*
 * Checks that Partition splits a list into chunks of at most the given size and renders them as
 * SQL. Each chunk becomes one in-list, joined by or and wrapped in parentheses, either with
 * literal values or with one ? per value plus the values in order. An empty list gives null in
 * both forms, so a caller gets no clause to append.
 */
package com.cyrelix.nea.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyrelix.nea.core.query.QueryUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Partition keeps each SQL "in (...)" list within the chunk size, as LoadData and SizeManager use it.
 */
class PartitionTest {

	@Test
	void whereClauseSplitsTheListIntoInListsJoinedByOr() {
		// Five values in chunks of 2 give 3 chunks (2 + 2 + 1), and the last one holds only 5.
		Partition<Integer> p = new Partition<>(Arrays.asList(1, 2, 3, 4, 5), 2);
		assertEquals(3, p.size());
		assertEquals(Collections.singletonList(5), p.get(2));
		assertEquals("(t.id in (1,2) or t.id in (3,4) or t.id in (5))", p.toSQLWhereClause("t.id", false));
	}

	@Test
	void quotedValuesHaveTheirQuotesDoubled() {
		List<String> names = Arrays.asList("a", "o'b");
		// The true flag quotes each value, and o'b becomes 'o''b' by SQL's doubled-quote rule. A
		// chunk size of 1000 keeps both values in one list.
		assertEquals("(t.name in ('a','o''b'))", Partition.ofSize(names, 1000).toSQLWhereClause("t.name", true));
	}

	@Test
	void withParamsGivesOneMarkPerValueAndTheValuesInOrder() {
		// Three keys in chunks of 2 give two lists with three marks in all; getParams lists the
		// keys in the same order as the marks.
		QueryUtils.SQLWithParams sql = new Partition<>(Arrays.asList("k1", "k2", "k3"), 2).toSQLWhereClauseWithParams("rk");
		assertEquals("(rk in (?,?) or rk in (?))", sql.getSQL());
		assertArrayEquals(new Object[] { "k1", "k2", "k3" }, sql.getParams());
	}

	@Test
	void emptyListGivesNoClause() {
		Partition<Integer> p = new Partition<>(Collections.emptyList(), 1000);
		assertEquals(0, p.size());
		assertNull(p.toSQLWhereClause("t.id", false));
		assertNull(p.toSQLWhereClauseWithParams("t.id"));
	}
}
