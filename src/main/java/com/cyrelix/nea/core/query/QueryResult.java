package com.cyrelix.nea.core.query;

import java.util.List;

/**
 * Rows read by {@link QueryEngine#doQuery(QueryRequestImpl)}, walked with {@link #next()}.
 * Column positions start at 1, as in JDBC.
 */
public class QueryResult {

	private final List<Object[]> rows;
	private final int totalRowCount;
	/**
	 * -1 means before the first row; getObject fails until next() has returned true.
	 */
	private int cursor = -1;

	QueryResult(List<Object[]> rows, int totalRowCount) {
		this.rows = rows;
		this.totalRowCount = totalRowCount;
	}

	public boolean next() {
		if (cursor + 1 < rows.size()) {
			cursor++;
			return true;
		}
		// Past the last row the cursor stays at size, so later next() calls keep returning false
		// and getObject keeps failing.
		cursor = rows.size();
		return false;
	}

	public Object getObject(int column) {
		if (cursor < 0 || cursor >= rows.size()) {
			throw new QueryException("No current row, call next() first");
		}
		Object[] row = rows.get(cursor);
		if (column < 1 || column > row.length) {
			throw new QueryException("Column index out of range: " + column);
		}
		return row[column - 1];
	}

	public String getString(int column) {
		return QueryUtils.parseClobOrString(getObject(column));
	}

	/**
	 * Rows the request matches in all, not only the page read.
	 */
	public int getTotalRowCount() {
		return totalRowCount;
	}
}
