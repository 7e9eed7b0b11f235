package com.cyrelix.nea.core.query;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import lombok.Getter;
import lombok.Setter;

/**
 * A path of columns starting in one table: every column but the last refers to the table of the
 * next one, e.g. C_ORDER.C_BPARTNER_ID.NAME. Written as text it is the table name followed by the
 * column names, separated by dots.
 */
public class ColumnLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private int[] columnIds;
	/**
	 * The column cache is not serialised. After deserialisation it is rebuilt from the ids by
	 * getColumns.
	 */
	private transient Column[] columns;
	/** Any object the client attached to this selection (e.g. display hints as JSONObject). */
	@Getter @Setter
	private Object tag;

	public ColumnLink(int[] columnIds) {
		if (columnIds == null || columnIds.length == 0) {
			throw new QueryException("Empty column link");
		}
		// The ids are copied, so the caller's array cannot change this link afterwards.
		this.columnIds = columnIds.clone();
	}

	/**
	 * @param link "TABLE.COLUMN[.COLUMN...]", each further column in the table the previous one
	 *            refers to
	 */
	public ColumnLink(String link) {
		if (link == null || link.trim().length() == 0) {
			throw new QueryException("Empty column link");
		}
		String[] names = link.trim().split("\\.");
		if (names.length < 2) {
			throw new QueryException("Column link needs a table and a column:" + link);
		}
		TableManager manager = TableManager.getInstance();
		Table table = manager.getTable(names[0]);
		if (table == null) {
			throw new QueryException("Table " + names[0] + " not found in column link " + link);
		}
		columns = new Column[names.length - 1];
		columnIds = new int[names.length - 1];
		for (int i = 1; i < names.length; i++) {
			// The table becomes null after a column that refers to no table. A further name in the
			// path then fails here.
			if (table == null) {
				throw new QueryException("Column " + names[i - 1] + " refers to no table in column link " + link);
			}
			Column col = table.getColumn(names[i]);
			if (col == null) {
				throw new QueryException("Column " + names[i] + " not found in table " + table.getName() + " of column link " + link);
			}
			columns[i - 1] = col;
			columnIds[i - 1] = col.getId();
			table = col.getReferenceTable();
		}
	}

	public int[] getColumnIDs() {
		// A copy is returned, so the ids cannot be changed from outside.
		return columnIds.clone();
	}

	public Column[] getColumns() {
		if (columns == null) {
			TableManager manager = TableManager.getInstance();
			Column[] cols = new Column[columnIds.length];
			for (int i = 0; i < cols.length; i++) {
				cols[i] = manager.getColumn(columnIds[i]);
				if (cols[i] == null) {
					throw new QueryException("Column id=" + columnIds[i] + " not found");
				}
			}
			columns = cols;
		}
		// A copy is returned, so callers cannot replace entries in the cache.
		return columns.clone();
	}

	public Column getLastColumn() {
		Column[] cols = getColumns();
		return cols[cols.length - 1];
	}

	public int length() {
		return columnIds.length;
	}

	/**
	 * The link without its last column, which ends at the table the last column belongs to; null
	 * for a link of one column.
	 */
	public ColumnLink getColumnLinkExcludeLastColumn() {
		if (columnIds.length < 2) {
			return null;
		}
		return new ColumnLink(Arrays.copyOf(columnIds, columnIds.length - 1));
	}

	public void addColumn(Column column) {
		// This changes equals and hashCode. Do not call it while the link is a key in a hash map
		// or set.
		columnIds = Arrays.copyOf(columnIds, columnIds.length + 1);
		columnIds[columnIds.length - 1] = column.getId();
		columns = null;
	}

	/**
	 * Column descriptions joined by ".".
	 */
	public String getDescription(Locale locale) {
		StringBuilder sb = new StringBuilder();
		for (Column col : getColumns()) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(col.getDescription(locale));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Only the column ids count; the tag is ignored.
		return (obj instanceof ColumnLink) && Arrays.equals(columnIds, ((ColumnLink) obj).columnIds);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(columnIds);
	}

	/**
	 * "TABLE.COLUMN[.COLUMN...]", readable again by {@link #ColumnLink(String)}.
	 */
	@Override
	public String toString() {
		Column[] cols = getColumns();
		// The table name is taken from the first column's table.
		StringBuilder sb = new StringBuilder(cols[0].getTable().getName());
		for (Column col : cols) {
			sb.append('.').append(col.getName());
		}
		return sb.toString();
	}
}
