/*
 * Describes a named SQL parameter: localized description, optional reference column, multiplicity,
 * mandatory flag and default value.
 */
package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.Locale;

public interface SQLParamMapping extends Serializable{


	public String getName();

	public String getDescription(Locale locale);

	public Column getRefColumn();

	public boolean isMultiple();

	public boolean isMandatory();

	public String getDefaultValue();

}
