package com.cyrelix.nea.core.query;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.SQLTable;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.sqlbuilder.BoundSql;
import com.cyrelix.nea.core.sqlbuilder.SqlContext;
import com.cyrelix.nea.core.sqlbuilder.SqlSourceBuilder;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import lombok.Getter;

/**
 * Builds the SQL of a query on one main table from its selections, filter ({@link Expression}),
 * order and range. Columns reached through references (a {@link ColumnLink} longer than one
 * column) are read from the referred tables joined with LEFT JOIN, one join per distinct path; the
 * main table keeps its own name as alias. A table that is a {@link SQLTable} is read as its SQL in
 * parentheses, whose parameter values come from {@link #getSqlTableParameterValues()} and go
 * before the values of any "?" in the filter.
 * <p>
 * Session variables ($NAME$) in the generated SQL are replaced with the attributes of the query
 * session the request was created with. The dialect parts (where clause list, range) are in the
 * subclass that {@link QueryEngine#createRequest(QuerySession)} returns.
 */
public abstract class QueryRequestImpl implements QueryRequest {

	/**
	 * One LEFT JOIN: its alias (a1, a2, ...), its SQL text, and for a SQLTable the bound SQL whose
	 * parameters it adds.
	 */
	private static class Join {
		String alias;
		String sql;
		BoundSql boundSql;
	}

	/**
	 * Either columnLink or sql is set.
	 */
	private static class Order {
		ColumnLink columnLink;
		String sql;
		boolean ascending;
	}

	protected QuerySession session;
	@Getter
	private Table mainTable;
	private BoundSql mainBoundSql;
	@SuppressWarnings("rawtypes")
	private ArrayList selections = new ArrayList();
	private ArrayList<String> selectionDescriptions = new ArrayList<>();
	@Getter
	private Expression paramExpression;
	private ArrayList<Order> orders = new ArrayList<>();
	/**
	 * Keyed by the path of column ids, e.g. "12,34,". Insertion order fixes both the FROM text and
	 * the order of the SQL-table parameter values, and the two must match.
	 */
	private LinkedHashMap<String, Join> joins = new LinkedHashMap<>();
	private int startIndex = 0;
	private int range = -1;
	private boolean distinct = false;

	protected QueryRequestImpl(QuerySession session) {
		this.session = session;
	}

	/**
	 * Adds one condition (SQL) to the where clause; the conditions are joined with AND.
	 */
	protected abstract void addWhereClause(String sql);

	protected abstract List<String> getWhereClauses();

	/**
	 * The rows start+1 .. start+range of the query.
	 *
	 * @param columnAliases the aliases of the columns the query selects, or null when they are not
	 *            known (a "table.*" selection)
	 */
	protected abstract String toRangeSQL(String sql, String[] columnAliases, int start, int range);

	public void setMainTable(int tableId) {
		Table table = TableManager.getInstance().getTable(tableId);
		if (table == null) {
			throw new QueryException("Table id=" + tableId + " not found");
		}
		this.mainTable = table;
		this.mainBoundSql = (table instanceof SQLTable) ? bind((SQLTable) table) : null;
		// Joins built on the old table do not apply to the new one. Selections, orders and where
		// clauses are kept.
		this.joins.clear();
	}

	private Table checkMainTable() {
		if (mainTable == null) {
			throw new QueryException("Main table not set");
		}
		return mainTable;
	}

	private BoundSql bind(SQLTable table) {
		SqlContext context = new SqlContext();
		context.setQuerySession(session);
		return new SqlSourceBuilder(context).parse(table.getSQLSource()).getBoundSql();
	}

	private String fromItem(Table table, BoundSql boundSql, String alias) {
		if (boundSql != null) {
			return "(" + boundSql.getSql() + ") " + alias;
		}
		return table.getRealTableName() + " " + alias;
	}

	/**
	 * Alias of the table reached by following the first n columns of the link; joins it when not
	 * joined yet.
	 */
	private String getAlias(ColumnLink link, int n) {
		Table main = checkMainTable();
		Column[] cols = link.getColumns();
		if (cols[0].getTable().getId() != main.getId()) {
			throw new QueryException("Column link " + link + " does not start in table " + main.getName());
		}
		String alias = main.getName();
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// The key holds every column of the path so far. The same path shares one join, and
			// the same table reached by another path gets its own.
			path.append(cols[i].getId()).append(',');
			Join join = joins.get(path.toString());
			if (join == null) {
				Table ref = cols[i].getReferenceTable();
				if (ref == null) {
					throw new QueryException("Column " + cols[i].getTable().getName() + "." + cols[i].getName() + " refers to no table, in column link " + link);
				}
				Column refColumn = cols[i].getReferenceColumn();
				if (refColumn == null) {
					// Without a reference column the join uses the primary key of the referred
					// table.
					refColumn = ref.getPrimaryKey();
				}
				join = new Join();
				// Aliases follow the join count, and joins are only added until setMainTable
				// clears them, so an alias is never reused.
				join.alias = "a" + (joins.size() + 1);
				join.boundSql = (ref instanceof SQLTable) ? bind((SQLTable) ref) : null;
				// E.g. " LEFT JOIN REF a1 ON a1.ID=MAIN.REF_ID". For a SQLTable, REF is its SQL in
				// parentheses.
				join.sql = " LEFT JOIN " + fromItem(ref, join.boundSql, join.alias) + " ON " + join.alias + "." + refColumn.getName() + "=" + alias + "." + cols[i].getName();
				joins.put(path.toString(), join);
			}
			alias = join.alias;
		}
		return alias;
	}

	/**
	 * The SQL of the last column of the link, as alias.column (NULL for a virtual column).
	 */
	String getColumnSQL(ColumnLink link) {
		// Follows all columns but the last. A one-column link gives the main table's name and adds
		// no join.
		String alias = getAlias(link, link.length() - 1);
		Column last = link.getLastColumn();
		if (last.isVirtual()) {
			// A virtual column is selected as NULL, though the joins of its path are still added.
			return "NULL";
		}
		return alias + "." + last.getName();
	}

	/**
	 * The alias under which the table at the end of the link (after following all its columns) is
	 * joined.
	 */
	public String addAliasTable(ColumnLink link) {
		return getAlias(link, link.length());
	}

	public void addSelection(int columnId) {
		addSelection(new int[] { columnId }, false, null);
	}

	/**
	 * @param showValue kept for the callers' form; a selection always reads the stored value
	 * @param description shown for the selection, the column descriptions when empty
	 */
	@SuppressWarnings("unchecked")
	public void addSelection(int[] columnLink, boolean showValue, String description) {
		ColumnLink link = new ColumnLink(columnLink);
		// Called for its side effect: a bad link fails here, and its joins are added now.
		getColumnSQL(link);
		selections.add(link);
		selectionDescriptions.add(Validator.isNull(description) ? link.getDescription(TableManager.getDefaultSysLocale()) : description);
	}

	/**
	 * @param sql a SQL expression selected as it is, e.g. "M_PRODUCT.*"
	 */
	@SuppressWarnings("unchecked")
	public void addSelection(String sql, String description) {
		selections.add(sql);
		selectionDescriptions.add(description);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getAllSelectionColumnLinks() {
		return selections;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getAllSelectionDescriptions() {
		return selectionDescriptions;
	}

	@Override
	public int[] getReportDisplayColumnIndices(boolean pk, boolean ak) {
		Table main = checkMainTable();
		Column pkColumn = main.getPrimaryKey();
		Column akColumn = main.getAlternateKey();
		int[] ret = new int[selections.size()];
		int cnt = 0;
		for (int i = 0; i < selections.size(); i++) {
			Object sel = selections.get(i);
			if (!(sel instanceof ColumnLink)) {
				continue;
			}
			ColumnLink link = (ColumnLink) sel;
			// Only a one-column link can be the main table's own key. Keys reached through
			// references are always shown.
			if (link.length() == 1) {
				int colId = link.getColumnIDs()[0];
				if (!pk && pkColumn != null && colId == pkColumn.getId()) {
					continue;
				}
				// When the alternate key is the primary key, only pk decides.
				if (!ak && akColumn != null && akColumn != pkColumn && colId == akColumn.getId()) {
					continue;
				}
			}
			ret[cnt++] = i;
		}
		return Arrays.copyOf(ret, cnt);
	}

	/**
	 * Adds the filter, joined with AND to those added before; null or empty adds nothing.
	 */
	public void addParam(Expression expr) {
		if (expr == null || expr.isEmpty()) {
			return;
		}
		// The SQL is built first because it may add joins through getColumnSQL. paramExpression is
		// kept only for getParamExpression; the where clause list is what the SQL uses.
		String sql = expr.toSQL(this);
		paramExpression = paramExpression == null ? expr : paramExpression.combine(expr, Expression.SQL_AND);
		if (sql != null) {
			addWhereClause(sql);
		}
	}

	public void addParam(int columnId, String condition) {
		addParam(new Expression(new ColumnLink(new int[] { columnId }), condition, null));
	}

	public void addOrderBy(int[] columnLink, boolean ascending) {
		ColumnLink link = new ColumnLink(columnLink);
		getColumnSQL(link);
		Order o = new Order();
		o.columnLink = link;
		o.ascending = ascending;
		orders.add(o);
	}

	/**
	 * @param sql a SQL expression to order by, e.g. an aggregate of {@link #toGroupBySQL(List)}
	 */
	public void addOrderBy(String sql, boolean ascending) {
		Order o = new Order();
		o.sql = sql;
		o.ascending = ascending;
		orders.add(o);
	}

	/**
	 * Replaces the order; a null link leaves the query unordered.
	 */
	public void setOrderBy(ColumnLink columnLink, boolean ascending) {
		orders.clear();
		if (columnLink != null) {
			addOrderBy(columnLink.getColumnIDs(), ascending);
		}
	}

	public void setOrderBy(int[] columnLink, boolean ascending) {
		orders.clear();
		addOrderBy(columnLink, ascending);
	}

	@Override
	public ColumnLink getOrderColumnLink() {
		return orders.isEmpty() ? null : orders.get(0).columnLink;
	}

	@Override
	public boolean isAscendingOrder() {
		return orders.isEmpty() || orders.get(0).ascending;
	}

	/**
	 * Rows start+1 .. start+range for {@link #toSQLWithRange()}; range &lt;= 0 means all rows from
	 * start.
	 */
	public void setRange(int startIndex, int range) {
		// A negative start becomes 0.
		this.startIndex = Math.max(0, startIndex);
		this.range = range;
	}

	/**
	 * Sets distinct and returns the given value.
	 */
	public boolean isDistinct(boolean distinct) {
		this.distinct = distinct;
		return distinct;
	}

	/**
	 * Values of the parameters of the SQL tables read (main table first, then the joined ones), in
	 * the order they appear in the generated SQL; empty when none.
	 */
	public Object[] getSqlTableParameterValues() {
		ArrayList<Object> ret = new ArrayList<>();
		if (mainBoundSql != null) {
			// The main table's values come first, then the joins in insertion order, matching
			// fromWhere.
			ret.addAll(Arrays.asList(mainBoundSql.getParameterValues()));
		}
		for (Join join : joins.values()) {
			if (join.boundSql != null) {
				ret.addAll(Arrays.asList(join.boundSql.getParameterValues()));
			}
		}
		return ret.toArray();
	}

	// ---------------------------------------------------------------- SQL

	private String[] selectionSQL() {
		Table main = checkMainTable();
		if (selections.isEmpty()) {
			// Without selections only the main table's primary key is selected.
			return new String[] { main.getName() + "." + main.getPrimaryKey().getName() };
		}
		String[] ret = new String[selections.size()];
		for (int i = 0; i < ret.length; i++) {
			Object sel = selections.get(i);
			ret[i] = (sel instanceof ColumnLink) ? getColumnSQL((ColumnLink) sel) : String.valueOf(sel);
		}
		return ret;
	}

	/**
	 * Aliases C1..Cn for the selections, null when one of them is a "x.*" selection.
	 */
	private String[] selectionAliases(String[] cols) {
		String[] ret = new String[cols.length];
		for (int i = 0; i < cols.length; i++) {
			// A selection ending in "*" expands to unknown columns, so no aliases are given at
			// all.
			if (cols[i].trim().endsWith("*")) {
				return null;
			}
			ret[i] = "C" + (i + 1);
		}
		return ret;
	}

	private String selectList(String[] cols, String[] aliases) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cols.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(cols[i]);
			if (aliases != null) {
				sb.append(" AS ").append(aliases[i]);
			}
		}
		return sb.toString();
	}

	private String fromWhere() {
		Table main = checkMainTable();
		StringBuilder sb = new StringBuilder(" FROM ");
		sb.append(fromItem(main, mainBoundSql, main.getName()));
		for (Join join : joins.values()) {
			sb.append(join.sql);
		}
		List<String> where = getWhereClauses();
		if (where != null && !where.isEmpty()) {
			sb.append(" WHERE ").append(String.join(" AND ", where));
		}
		return sb.toString();
	}

	private String orderBy() {
		if (orders.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" ORDER BY ");
		for (int i = 0; i < orders.size(); i++) {
			Order o = orders.get(i);
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(o.columnLink != null ? getColumnSQL(o.columnLink) : o.sql).append(o.ascending ? " ASC" : " DESC");
		}
		return sb.toString();
	}

	private String select(String[] cols, String[] aliases, boolean withOrder) {
		// the select list is built first: it may add joins
		String list = selectList(cols, aliases);
		// The order may add joins as well, so fromWhere must be built after both.
		String order = withOrder ? orderBy() : "";
		return "SELECT " + (distinct ? "DISTINCT " : "") + list + fromWhere() + order;
	}

	private String finish(String sql) {
		if (session != null) {
			// Variables are replaced last, over the whole SQL including the range part.
			return QueryUtils.replaceVariables(sql, session);
		}
		return sql;
	}

	boolean hasRange() {
		return range > 0 || startIndex > 0;
	}

	/**
	 * The query without its range.
	 */
	@Override
	public String toSQL() {
		return finish(select(selectionSQL(), null, true));
	}

	/**
	 * @param withRange whether to keep only the rows of {@link #setRange(int, int)}
	 */
	public String toSQL(boolean withRange) {
		return withRange ? toSQLWithRange() : toSQL();
	}

	public String toSQLWithRange() {
		if (!hasRange()) {
			return toSQL();
		}
		String[] cols = selectionSQL();
		String[] aliases = selectionAliases(cols);
		// The aliases let toRangeSQL name the columns C1..Cn, or null for a "*" selection.
		return finish(toRangeSQL(select(cols, aliases, true), aliases, startIndex, range));
	}

	/**
	 * The number of rows of the query (of distinct rows when distinct).
	 */
	public String toCountSQL() {
		if (distinct) {
			String[] cols = selectionSQL();
			String[] aliases = selectionAliases(cols);
			// Distinct rows are counted over a sub-query, since COUNT(*) alone would count
			// duplicates. No order is needed.
			return finish("SELECT COUNT(*) FROM (" + select(cols, aliases, false) + ") CNT");
		}
		// Called for its joins only, so the FROM matches the select and the SQL-table parameter
		// values line up with it.
		selectionSQL();
		return finish("SELECT COUNT(*)" + fromWhere());
	}

	/**
	 * Selects the primary key of the main table only.
	 *
	 * @param subQuery true for use inside "id in (...)": no order and no range
	 */
	public String toPKIDSQL(boolean subQuery) {
		Table main = checkMainTable();
		String pk = main.getName() + "." + main.getPrimaryKey().getName();
		// joins used by the selections stay, they may be referred to by the order
		selectionSQL();
		if (subQuery) {
			// No order and no range inside "in (...)".
			return finish("SELECT " + pk + fromWhere());
		}
		if (!hasRange()) {
			return finish("SELECT " + pk + fromWhere() + orderBy());
		}
		// The alias C1 lets toRangeSQL name the column.
		return finish(toRangeSQL("SELECT " + pk + " AS C1" + fromWhere() + orderBy(), new String[] { "C1" }, startIndex, range));
	}

	public String toGroupBySQL(List<String> functions) {
		return toGroupBySQL(functions, true);
	}

	/**
	 * Selects the selections and then the aggregate functions, grouped by the selections.
	 *
	 * @param functions SQL aggregates such as "sum(T.QTY)"
	 * @param withRange whether to keep only the rows of {@link #setRange(int, int)}
	 */
	public String toGroupBySQL(List<String> functions, boolean withRange) {
		checkMainTable();
		// Without selections there is no GROUP BY, only the aggregates. selectionSQL would select
		// the primary key instead.
		String[] groupCols = selections.isEmpty() ? new String[0] : selectionSQL();
		ArrayList<String> all = new ArrayList<>(Arrays.asList(groupCols));
		if (functions != null) {
			all.addAll(functions);
		}
		String[] cols = all.toArray(new String[0]);
		boolean ranged = withRange && hasRange();
		// Aliases are only given when the range SQL needs them.
		String[] aliases = ranged ? selectionAliases(cols) : null;
		StringBuilder sb = new StringBuilder("SELECT ");
		sb.append(distinct ? "DISTINCT " : "").append(selectList(cols, aliases)).append(fromWhere());
		if (groupCols.length > 0) {
			sb.append(" GROUP BY ").append(String.join(", ", groupCols));
		}
		sb.append(orderBy());
		String sql = sb.toString();
		if (ranged) {
			sql = toRangeSQL(sql, aliases, startIndex, range);
		}
		return finish(sql);
	}

	@Override
	public String toString() {
		return toSQL();
	}
}
