package com.cyrelix.nea.core.db.oracle;

import com.cyrelix.nea.core.query.QuerySession;

import java.util.ArrayList;
import java.util.List;

/**
 * Oracle form of the query request: pages with ROWNUM. H2 in Oracle mode runs the same SQL.
 */
public class QueryRequestImpl extends com.cyrelix.nea.core.query.QueryRequestImpl {

	/**
	 * The conditions of the where clause as added, session variables ($USER_NAME$, ...) not yet
	 * replaced.
	 */
	private ArrayList<String> whereClause = new ArrayList<>();

	public QueryRequestImpl(QuerySession session) {
		super(session);
	}

	@Override
	protected void addWhereClause(String sql) {
		whereClause.add(sql);
	}

	@Override
	protected List<String> getWhereClauses() {
		return whereClause;
	}

	@Override
	protected String toRangeSQL(String sql, String[] columnAliases, int start, int range) {
		if (start <= 0) {
			if (range <= 0) {
				return sql;
			}
			return "SELECT * FROM (" + sql + ") WHERE ROWNUM <= " + range;
		}
		// Listing the aliases keeps the helper column rn_ out of the result. Without aliases, "*"
		// returns it as an extra column.
		String cols = columnAliases == null ? "*" : String.join(", ", columnAliases);
		String inner = "SELECT q_.*, ROWNUM rn_ FROM (" + sql + ") q_";
		if (range > 0) {
			inner += " WHERE ROWNUM <= " + (start + range);
		}
		return "SELECT " + cols + " FROM (" + inner + ") WHERE rn_ > " + start;
	}
}
