/*
 * Models a table defined by the SQL statement stored in its "sql" JSON property and derives filter
 * parameters by parsing that statement. The parameter list is built lazily by init on first
 * access. Only parameters whose reference column resolves are kept.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.sqlbuilder.BoundSql;
import com.cyrelix.nea.core.sqlbuilder.SqlContext;
import com.cyrelix.nea.core.sqlbuilder.SqlSourceBuilder;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLTableImpl extends TableImpl implements SQLTable {

	private static final Logger log = LoggerFactory.getLogger(SQLTableImpl.class);

	private static final long serialVersionUID = -8603582747220109735L;

	private List<SQLParamMapping> filterItemParams;

    public SQLTableImpl() {

    }

	public SQLTableImpl(int tableId) {
		super(tableId);
    }

	@Override
	public String getSQLSource() {
		return (String)getJSONProp("sql");
	}

	@Override
	public List<SQLParamMapping> getFilterParamMappings() {
		// If the manager is not yet initialized, init returns early and the list stays null.
		if (filterItemParams==null) {
			init(TableManager.getInstance());
		}
		return filterItemParams;
	}

	@Override
	public SQLParamMapping getFilterParamMapping(String paramName) {
		if (filterItemParams==null) {
			init(TableManager.getInstance());
		}
		// Returns the first mapping whose name equals paramName, or null when none matches.
		return filterItemParams.stream().filter(e->e.getName().equals(paramName)).findFirst().orElse(null);
	}

	@Override
	public void init(TableManager manager)
	{
		// Skips all work, including parent initialization, until the manager reports it is ready.
		if (!manager.isInitialized()) {
			return;
		}

		try {
			//init super class first.
			super.init(manager);

			SqlSourceBuilder builder = new SqlSourceBuilder(new SqlContext());

			BoundSql boundSql = (builder.parse(getSQLSource())).getBoundSql();


			// For example, three parameters where one names an unknown column yield an
			// unmodifiable list of two.
			filterItemParams=Collections.unmodifiableList(boundSql.getParameterMappings().stream().map(e->new SQLParamMappingImpl(getName(),e,manager)).filter(e->e.getRefColumn()!=null).collect(Collectors.toList()));

		}catch(Throwable ex){
			// Any failure from parsing or column lookup is logged, then rethrown as
			// NDSRuntimeException.
			log.error("Fail to init sql table:{}",getName(),ex);
			throw new NDSRuntimeException("Fail to ini sqltable:" + ex.getMessage());
		}

	}


}
