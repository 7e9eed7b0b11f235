/*
 * Holds a parsed template's texts, parameters and context, and hands out BoundSql objects that
 * share all three, so each one reads the current context values.
 */
package com.cyrelix.nea.core.sqlbuilder;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * A parsed SQL template, returned by {@link SqlSourceBuilder#parse(String)}.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SqlSource {

	private final List<String> texts;
	private final List<ParameterMapping> mappings;
	private final SqlContext context;

	public BoundSql getBoundSql() {
		return new BoundSql(texts, mappings, context);
	}
}
