package com.cyrelix.nea.core.sqlbuilder;

import com.cyrelix.nea.util.NDSRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a SQL template whose parameters are written as <code>#{name,attr=value,...}</code> (see
 * {@link ParameterMapping}) into a {@link SqlSource}; each parameter becomes a JDBC placeholder.
 */
public class SqlSourceBuilder {

	private final SqlContext context;

	public SqlSourceBuilder(SqlContext context) {
		// Without a context, values come only from the template defaults.
		this.context = context == null ? new SqlContext() : context;
	}

	public SqlSource parse(String sql) {
		if (sql == null) {
			throw new NDSRuntimeException("Empty sql to parse");
		}
		// texts.get(i) comes before mappings.get(i); the last text follows the last parameter
		List<String> texts = new ArrayList<>();
		List<ParameterMapping> mappings = new ArrayList<>();
		int pos = 0;
		while (true) {
			// Parameters do not nest.
			int start = sql.indexOf("#{", pos);
			if (start < 0) {
				break;
			}
			// The first '}' after "#{" closes the parameter, so no attribute value may contain
			// '}'.
			int end = sql.indexOf('}', start + 2);
			if (end < 0) {
				throw new NDSRuntimeException("Parameter not closed by '}' at position " + start + " of sql: " + sql);
			}
			texts.add(sql.substring(pos, start));
			mappings.add(ParameterMapping.parse(sql.substring(start + 2, end)));
			pos = end + 1;
		}
		// The trailing text is always added, so "a=#{x}" gives texts ["a=", ""]. BoundSql relies
		// on there being one more text than mappings.
		texts.add(sql.substring(pos));
		return new SqlSource(texts, mappings, context);
	}
}
