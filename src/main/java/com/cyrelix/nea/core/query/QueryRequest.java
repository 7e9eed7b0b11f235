package com.cyrelix.nea.core.query;

import com.cyrelix.nea.core.schema.Table;

import java.util.ArrayList;

/**
 * A query on one main table: selections, filter, order and range. See {@link QueryRequestImpl}.
 */
public interface QueryRequest {

	public Table getMainTable();

	/**
	 * The selections in order: a {@link ColumnLink}, or a String holding a SQL expression. The
	 * list is the request's own, so changing it changes the query.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getAllSelectionColumnLinks();

	/**
	 * One description per selection, at the same position as in the selection list.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getAllSelectionDescriptions();

	/**
	 * Positions (0-based) of the selections shown in a report: every column link selection, but
	 * the main table's primary key only when pk is set and its alternate key only when ak is set.
	 */
	public int[] getReportDisplayColumnIndices(boolean pk, boolean ak);

	public Expression getParamExpression();

	public ColumnLink getOrderColumnLink();

	/**
	 * True also when no order is set.
	 */
	public boolean isAscendingOrder();

	/**
	 * The query without its range.
	 */
	public String toSQL();
}
