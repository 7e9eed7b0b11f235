package com.cyrelix.h2;

import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.PreparedStatementProxy;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Oracle's SQL parser on H2 (MODE=Oracle): a Druid filter of the H2 pools that hands H2 the
 * statements of the code that Oracle takes and H2 can't, in a form H2 runs; the code's SQL stays as written.
 * <ul>
 * <li>MERGE ... USING (select ? col, ... from dual): Oracle types the parameters from their values, H2 needs a
 * type, so each becomes CAST(? AS VARCHAR) and H2 converts it where it is compared or stored;</li>
 * <li>MERGE ... WHEN NOT MATCHED THEN INSERT (alias.col, ...): H2 takes the columns without the alias;</li>
 * <li>ORDER BY over an expression of a select alias (order by length(sizes)): H2 orders an outer select;</li>
 * <li>a division of integer literals (sysdate-1/24): Oracle divides NUMBERs, H2 integers (1/24 is 0), so the
 * dividend becomes a decimal (1.0/24).</li>
 * </ul>
 */
public class OracleSqlFilter extends FilterAdapter {

	private static final Pattern MERGE_SOURCE = Pattern.compile("(?is)(\\busing\\s*\\(\\s*select\\s)(.*?)(\\sfrom\\s+dual\\s*\\))");

	private static final Pattern UNTYPED_PARAM = Pattern.compile("\\?(\\s+\\w+)");

	private static final Pattern MERGE_INSERT = Pattern.compile("(?is)(not\\s+matched\\s+then\\s+insert\\s*\\()([^)]*)(\\))");

	private static final Pattern ORDER_BY_ALIAS_EXPR = Pattern.compile("(?is)^(select\\s.*?)\\s+(order\\s+by\\s+\\w+\\s*\\(\\s*\\w+\\s*\\).*)$");

	private static final Pattern INTEGER_DIVISION = Pattern.compile("(?<![\\w.])(\\d+)(\\s*/\\s*\\d+)(?![\\w.])");

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql)
			throws SQLException {
		String h2Sql = rewrite(sql);
		try {
			return super.connection_prepareStatement(chain, connection, h2Sql);
		} catch (SQLException e) {
			Matcher m = ORDER_BY_ALIAS_EXPR.matcher(h2Sql);
			if (!m.matches()) {
				throw e;
			}
			return super.connection_prepareStatement(chain, connection, "select * from (" + m.group(1) + ") " + m.group(2));
		}
	}

	static String rewrite(String sql) {
		if (sql == null) {
			return null;
		}
		sql = decimalDivisions(sql);
		if (!sql.trim().regionMatches(true, 0, "merge", 0, 5)) {
			return sql;
		}
		StringBuffer out = new StringBuffer();
		Matcher m = MERGE_SOURCE.matcher(sql);
		while (m.find()) {
			String columns = UNTYPED_PARAM.matcher(m.group(2)).replaceAll("CAST(? AS VARCHAR)$1");
			m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + columns + m.group(3)));
		}
		m.appendTail(out);
		m = MERGE_INSERT.matcher(out.toString());
		out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2).replaceAll("\\w+\\.", "") + m.group(3)));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Outside the quoted strings, the integer literals divided by another become decimals.
	 */
	private static String decimalDivisions(String sql) {
		if (sql.indexOf('/') < 0) {
			return sql;
		}
		String[] parts = sql.split("'", -1);
		for (int i = 0; i < parts.length; i += 2) {
			parts[i] = INTEGER_DIVISION.matcher(parts[i]).replaceAll("$1.0$2");
		}
		return String.join("'", parts);
	}
}
