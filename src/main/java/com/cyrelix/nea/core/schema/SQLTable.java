package com.cyrelix.nea.core.schema;

import java.util.List;

public interface SQLTable extends Table{

	/**
	 * Return sql source
	 */
	public String getSQLSource();


	/**
	 * Return parameters used in filter of this table.
	 * Only parameters that refer to an existing column are included.
	 */
	public List<SQLParamMapping> getFilterParamMappings();

	/**
	 * Returns null when no listed parameter has that name; matching is exact and case-sensitive.
	 */
	public SQLParamMapping getFilterParamMapping(String paramName);

}
