package com.cyrelix.nea.core.web.config;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import lombok.AccessLevel;
import lombok.Getter;

/**
 * The list columns (qlc, query list config) of a table, as {@link QueryListConfigManager} builds
 * it: either the columns named by the ad_sql row of the qlc name, or, with no such row, the columns
 * the list query shows by default (those shown on the create or modify form, as
 * AjaxUtils.parseRestQuery selects them).
 */
@Getter
public class QueryListConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int tableId;
	private final String name;
	/**
	 * column names or links "TABLE.COL.COL" of the ad_sql row, null for the default columns
	 */
	@Getter(AccessLevel.NONE)
	private final List<String> columns;

	QueryListConfig(int tableId, String name, List<String> columns) {
		this.tableId = tableId;
		this.name = name;
		// The instance is cached and shared, so the list is made read-only. The caller's list is
		// wrapped, not copied.
		this.columns = columns == null ? null : Collections.unmodifiableList(columns);
	}

	/**
	 * @param securityGrade the user's security grade: columns of a higher grade are left out
	 * @param session query session of the user
	 * @return the selections in list order
	 */
	public List<ColumnLink> getSelections(int securityGrade, QuerySession session) {
		// Only the id is kept, and the table is looked up again on every call.
		Table table = TableManager.getInstance().findTable(tableId);
		if (table == null) {
			throw new NDSRuntimeException("table not found: " + tableId);
		}
		ArrayList<ColumnLink> links = new ArrayList<>();
		if (columns == null) {
			// Default columns: those shown on the create or modify form, filtered by getColumns
			// with the user's grade.
			for (Column col : table.getColumns(new int[] { Column.MASK_CREATE_SHOW, Column.MASK_MODIFY_SHOW },
					false, securityGrade)) {
				links.add(new ColumnLink(new int[] { col.getId() }));
			}
			return links;
		}
		for (String c : columns) {
			ColumnLink link;
			// A dot after the first character marks a link. Names are upper-cased before lookup.
			if (c.indexOf('.') > 0) {
				link = new ColumnLink(c.toUpperCase());
			} else {
				Column col = table.getColumn(c.toUpperCase());
				// An unknown column name fails the whole list instead of being skipped.
				if (col == null) {
					throw new NDSRuntimeException("column " + c + " of qlc " + name + " not found in table "
							+ table.getName());
				}
				link = new ColumnLink(new int[] { col.getId() });
			}
			// A link is kept only when every column along it is within the grade. With grade 5, a
			// link through a grade-7 column is dropped.
			if (Arrays.stream(link.getColumns()).allMatch(col -> col.getSecurityGrade() <= securityGrade)) {
				links.add(link);
			}
		}
		return links;
	}
}
