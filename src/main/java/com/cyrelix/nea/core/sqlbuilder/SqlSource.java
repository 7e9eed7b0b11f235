package com.cyrelix.nea.core.sqlbuilder;

import java.util.List;

/**
 * A parsed SQL template, returned by {@link SqlSourceBuilder#parse(String)}.
 */
public class SqlSource {

	private final List<String> texts;
	private final List<ParameterMapping> mappings;
	private final SqlContext context;

	SqlSource(List<String> texts, List<ParameterMapping> mappings, SqlContext context) {
		this.texts = texts;
		this.mappings = mappings;
		this.context = context;
	}

	public BoundSql getBoundSql() {
		return new BoundSql(texts, mappings, context);
	}
}
