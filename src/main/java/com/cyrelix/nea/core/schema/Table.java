package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A table (or view, or SQL source) described in ad_table, with its columns from ad_column.
 */
public interface Table extends Serializable {
	/** action codes of {@link #isActionEnabled(int)}, mask letters Q A D M S U */
	public static final int QUERY = 0;
	/**
	 * Each code is an index into the mask, e.g. MODIFY 3 is the letter 'M'.
	 */
	public static final int ADD = 1;
	public static final int DELETE = 2;
	public static final int MODIFY = 3;
	public static final int SUBMIT = 4;
	public static final int AUDIT = 5;

	public int getId();

	/**
	 * @return the table name in upper case, as in ad_table.NAME
	 */
	public String getName();

	/**
	 * @return the database table holding the data: the table named by ad_table.REALTABLE_ID, or
	 *         the table's own name
	 */
	public String getRealTableName();

	public String getDescription(Locale locale);

	public String getComment();

	public int getOrder();

	public String getIconURL();

	public TableCategory getCategory();

	public Table getParentTable();

	/**
	 * @return name of the security directory (e.g. "USERS_LIST") whose permissions guard the table
	 */
	public String getSecurityDirectory();

	public boolean isActionEnabled(int action);

	public boolean isMenuObject();

	/**
	 * @return another name the table is known by, upper case, or null
	 */
	public String getAliasName();

	/**
	 * @return SQL condition always applied when the table is read, or null
	 */
	public String getFilter();

	/**
	 * @return true when only active records (ISACTIVE='Y') are offered for selection
	 */
	public boolean isAcitveFilterEnabled();

	/**
	 * @return true when records are separated by AD_CLIENT_ID
	 */
	public boolean isAdClientIsolated();

	public Column getPrimaryKey();

	/**
	 * Falls back to the primary key when no column is marked as alternate key.
	 */
	public Column getAlternateKey();

	/**
	 * The first display-key column that is neither the primary key nor the alternate key, or null.
	 */
	public Column getAlternateKey2();

	public ArrayList<Column> getAllColumns();

	/**
	 * The name is matched in any case, after trimming.
	 */
	public Column getColumn(String name);

	public Column getColumn(int columnId);

	/**
	 * Columns in display order whose mask has any of the given positions set.
	 *
	 * @param masks             mask positions, see {@link Column#isMaskSet(int)}
	 * @param includeUIController whether separators, blanks and buttons are included
	 * @param securityGrade     columns of a higher security grade are left out
	 */
	public ArrayList<Column> getColumns(int[] masks, boolean includeUIController, int securityGrade);

	public List<Column> getIndexedColumns();

	public ArrayList<RefByTable> getRefByTables();

	public List<WebAction> getWebActions(WebAction.DisplayTypeEnum displayType);

	public TriggerHolder.VersionedTrigger getTrigger(String event);

	public JSONObject getJSONProps();

	/**
	 * Null when the table has no props or the prop is absent.
	 */
	public Object getJSONProp(String name);

	/**
	 * defaultValue is returned when the prop is absent or is JSON null.
	 */
	public Object getJSONProp(String name, Object defaultValue);
}
