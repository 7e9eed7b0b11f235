package com.cyrelix.nea.core.util;

import com.cyrelix.nea.core.query.QueryUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

/**
 * A list cut into consecutive sub lists of at most chunkSize elements, e.g. to keep each SQL
 * "in (...)" list under Oracle's 1000 element limit.
 */
public class Partition<T> extends AbstractList<List<T>> {

	private final List<T> list;
	private final int chunkSize;

	public Partition(List<T> list, int chunkSize) {
		if (chunkSize <= 0) {
			throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
		}
		// The list is copied, so later changes to the caller's list don't shift the chunks.
		this.list = new ArrayList<>(list);
		this.chunkSize = chunkSize;
	}

	public static <T> Partition<T> ofSize(List<T> list, int chunkSize) {
		return new Partition<>(list, chunkSize);
	}

	/**
	 * @return the index-th sub list
	 */
	@Override
	public List<T> get(int index) {
		int start = index * chunkSize;
		int end = Math.min(start + chunkSize, list.size());
		// Covers a negative index and any index past the last chunk. An empty list has size 0, so
		// every index fails.
		if (index < 0 || start >= end) {
			throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size());
		}
		// A copy is returned, so changing a chunk leaves the partition unchanged.
		return new ArrayList<>(list.subList(start, end));
	}

	/**
	 * @return number of sub lists
	 */
	@Override
	public int size() {
		// Ceiling division: 5 elements in chunks of 2 give (5 + 2 - 1) / 2 = 3 chunks.
		return (list.size() + chunkSize - 1) / chunkSize;
	}

	/**
	 * Example: column "t.id" with [1,2,3] and chunk size 2 gives "(t.id in (1,2) or t.id in (3))".
	 * 
	 * @param quote put the values in single quotes (strings)
	 * @return null when the list is empty
	 */
	public String toSQLWhereClause(String column, boolean quote) {
		// Quotes inside a value are doubled: O'Brien becomes 'O''Brien'. The column text is
		// inserted as given.
		return whereClause(column, v -> quote ? "'" + String.valueOf(v).replace("'", "''") + "'" : String.valueOf(v));
	}

	/**
	 * As {@link #toSQLWhereClause(String, boolean)} with "?" for each value, e.g.
	 * "(t.id in (?,?) or t.id in (?))" and params [1,2,3].
	 * 
	 * @return null when the list is empty
	 */
	public QueryUtils.SQLWithParams toSQLWhereClauseWithParams(String column) {
		String sql = whereClause(column, v -> "?");
		// The params are the whole list in order, which matches the order of the "?" because the
		// chunks are consecutive.
		return sql == null ? null : new QueryUtils.SQLWithParams(sql, list.toArray());
	}

	/**
	 * One "column in (...)" per sub list, joined by "or" in parentheses, each value written by
	 * valueText; null when the list is empty
	 */
	private String whereClause(String column, Function<T, String> valueText) {
		if (list.isEmpty()) {
			return null;
		}
		StringJoiner clause = new StringJoiner(" or ", "(", ")");
		// Iterates this partition's own chunks via get(), one "in" list per chunk.
		for (List<T> sub : this) {
			StringJoiner in = new StringJoiner(",", column + " in (", ")");
			for (T v : sub) {
				in.add(valueText.apply(v));
			}
			clause.add(in.toString());
		}
		return clause.toString();
	}
}
