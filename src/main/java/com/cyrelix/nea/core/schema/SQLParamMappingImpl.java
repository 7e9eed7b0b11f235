/*
 * Builds a parameter description from a parsed ParameterMapping and resolves its reference column
 * by name through the TableManager. The description falls back from a translated message to the
 * column's own description, then to the parameter name.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.sqlbuilder.ParameterMapping;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.Validator;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLParamMappingImpl implements SQLParamMapping{

	private static final Logger log = LoggerFactory.getLogger(SQLParamMappingImpl.class);

	private String name;
	private String desc;
	private Column refColumn;
	private boolean multiple;
	private boolean mandatory;
	private String value;

	public SQLParamMappingImpl(String sqlTable, ParameterMapping mapping,TableManager manager) {
		name=mapping.getProperty();
		desc=mapping.getDescription();
		// The column is looked up only when a name is given. An unknown name leaves refColumn null
		// and logs a warning, which lets SQLTableImpl drop this parameter.
		String rc=mapping.getRefColumn();
		if (Validator.isNotNull(rc)) {
			refColumn=manager.getColumn(rc);
			if (refColumn==null) {
				log.warn("Fail to find column named {} in SQLTable {}",rc,sqlTable);
			}
		}
		multiple=mapping.isMultiple();
		mandatory=mapping.isMandatory();
		value=mapping.getValue();
	}

	@Override
	public String getName() {
		return name;
	}


	@Override
	public String getDescription(Locale locale) {
		if (desc!=null) {
			return MessagesHolder.getInstance().translateMessage(desc, locale);
		}else if (refColumn!=null) {
			return refColumn.getDescription(locale);
		}else {
			return name;
		}
	}


	@Override
	public Column getRefColumn() {
		return refColumn;
	}


	@Override
	public boolean isMultiple() {
		return multiple;
	}

	@Override
	public boolean isMandatory() {
		return mandatory;
	}

	@Override
	public String getDefaultValue() {
		return value;
	}
}
