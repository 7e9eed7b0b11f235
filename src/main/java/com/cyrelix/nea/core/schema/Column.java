package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.util.PairTable;

import java.io.Serializable;
import java.text.Format;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A column of a {@link Table}, as described in ad_column.
 */
public interface Column extends Serializable {
	/** gross types returned by {@link #getType()}, the values of {@link ColumnType} */
	public static final int NUMBER = 0;
	public static final int DATE = 1;
	public static final int STRING = 2;
	public static final int DATENUMBER = 3;

	/** mask positions of {@link #isMaskSet(int)} */
	public static final int MASK_CREATE_SHOW = 0;
	public static final int MASK_CREATE_EDIT = 1;
	public static final int MASK_MODIFY_SHOW = 2;
	public static final int MASK_MODIFY_EDIT = 3;

	/** actions of {@link #isModifiable(int)} */
	public static final int ADD = 0;
	public static final int MODIFY = 1;

	/** results of {@link #getOnDeleteAction()} */
	public static final int ON_DELETE_NOACTION = 0;
	public static final int ON_DELETE_SETNULL = 1;
	public static final int ON_DELETE_CASCADE = 2;

	public int getId();

	/**
	 * @return the database column name (ad_column.DBNAME)
	 */
	public String getName();

	public String getDescription(Locale locale);

	public Table getTable();

	/**
	 * @return gross type: NUMBER, DATE, STRING or DATENUMBER
	 */
	public int getType();

	/**
	 * @return one of the SQLTypes constants
	 */
	public int getSQLType();

	public int getLength();

	public int getScale();

	public boolean isNullable();

	public boolean isVirtual();

	public boolean isUpperCase();

	public int getDisplayOrder();

	public DisplaySetting getDisplaySetting();

	public boolean isMaskSet(int position);

	/**
	 * @param action ADD or MODIFY
	 */
	public boolean isModifiable(int action);

	public String getObtainManner();

	public String getDefaultValue();

	public String getSubTotalMethod();

	public Table getReferenceTable();

	public Column getReferenceColumn();

	public String getReferenceColumnName();

	/**
	 * @return the table a filter column (display type "filter") builds its filter on
	 */
	public Table getObjectTable();

	public String getTableColumnName();

	public int getOnDeleteAction();

	public boolean isValueLimited();

	/**
	 * @return value to description of a limited-value column, null for other columns
	 */
	public PairTable getValues(Locale locale);

	/**
	 * @return SQL condition limiting the records a reference column may point to, or null
	 */
	public String getFilter();

	/**
	 * @return true when the filter holds $...$ variables that are to be replaced first
	 */
	public boolean isFilteredByWildcard();

	public int getSecurityGrade();

	/**
	 * @return true when permissions on the column are given to user groups (ad_column_perm)
	 */
	public boolean isSecuredByUserGroup();

	public Format getFormat();

	/**
	 * @return the column's alerter (a ColumnAlerter), or null
	 */
	public Object getUIAlerter();

	public ColumnLink getColumnLink();

	public JSONObject getJSONProps();

	public Object getJSONProp(String name);

	public Properties getProperties();
}
