/*
 * Loads the metadata of one schema in a fixed order so that each step can link to what earlier
 * steps built: subsystems, then the categories that join them, limit-value groups, directory
 * names, tables, the ids of columns that have permission rows, columns, ref-by entries and
 * actions. Each query runs in its own try-with-resources, and local maps by id carry the links
 * between steps. Column references are stored as ids only (setReferenceIds) and are not resolved
 * during load. getSchemaModifiedDate reduces the metadata tables to one latest modifieddate.
 */
package com.cyrelix.nea.core.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the metadata tables (ad_subsystem, ad_tablecategory, ad_limitvalue_group, ad_limitvalue,
 * directory, ad_table, ad_column, ad_column_perm, ad_refbytable, ad_action) of one schema into a
 * {@link TableManager}.
 */
public class DBSchemaLoader2 {
	private static final Logger log = LoggerFactory.getLogger(DBSchemaLoader2.class);

	/** latest modification of any metadata table */
	private static final String SQL_MODIFIED_DATE = "select max(m) from ("
			+ "select max(modifieddate) m from ad_table union all "
			+ "select max(modifieddate) m from ad_column union all "
			+ "select max(modifieddate) m from ad_tablecategory union all "
			+ "select max(modifieddate) m from ad_subsystem union all "
			+ "select max(modifieddate) m from ad_limitvalue_group union all "
			+ "select max(modifieddate) m from ad_limitvalue union all "
			+ "select max(modifieddate) m from ad_refbytable union all "
			+ "select max(modifieddate) m from ad_action union all "
			+ "select max(modifieddate) m from directory) t";

	/**
	 * Ordered by orderno then id, so the manager receives subsystems in that order.
	 */
	private static final String SQL_SUBSYSTEM = "select id, name, description from ad_subsystem where isactive='Y' order by orderno, id";

	private static final String SQL_CATEGORY = "select id, name, description, orderno, url, iconurl, ad_subsystem_id from ad_tablecategory where isactive='Y' order by orderno, id";

	/**
	 * The left join gives a group without active values one row with null value and description,
	 * so it is still registered with an empty map; ordering by g.id keeps each group's rows
	 * together for the loop below.
	 */
	private static final String SQL_LIMITVALUE = "select g.id, g.name, v.value, v.description from ad_limitvalue_group g left join ad_limitvalue v on v.ad_limitvalue_group_id=g.id and v.isactive='Y' where g.isactive='Y' order by g.id, v.orderno, v.id";

	private static final String SQL_DIRECTORY = "select id, name from directory";

	/**
	 * Ordered by orderno then id, so tables reach the manager and their categories in that order.
	 */
	private static final String SQL_TABLE = "select id, name, description, mask, ad_tablecategory_id, orderno, directory_id, parent_table_id,"
			+ " pk_column_id, ak_column_id, realtable_id, filter, props, comments, iconurl, url, rowclass, ismenuobj, isbig, isdropdown,"
			+ " trig_ac, trig_am, trig_bm, trig_bd, trig_version, modifieddate from ad_table where isactive='Y' order by orderno, id";

	/**
	 * Ordered by table, then orderno and id, so each table receives its columns in display order.
	 */
	private static final String SQL_COLUMN = "select id, ad_table_id, dbname, description, comments, orderno, summethod, coltype, nullable, mask,"
			+ " ref_table_id, ref_column_id, obtainmanner, ad_limitvalue_group_id, defaultvalue, modifiable, regexpression, errmsg,"
			+ " interpreter, filter, displaytype, displayrows, displaycols, displaywidth, isak, isdk, sequencename, statsize,"
			+ " isuppercase, isindexed, ondelete, props from ad_column where isactive='Y' order by ad_table_id, orderno, id";

	/**
	 * Any permission row marks the column as secured by user group, however many rows it has.
	 */
	private static final String SQL_COLUMN_PERM = "select distinct ad_column_id from ad_column_perm";

	private static final String SQL_REFBYTABLE = "select id, ad_table_id, ad_refby_table_id, ad_refby_column_id, assoctype, description from ad_refbytable where isactive='Y' order by ad_table_id, orderno, id";

	private static final String SQL_ACTION = "select id, ad_table_id, name, description, displaytype from ad_action where isactive='Y' order by ad_table_id, orderno, id";

	public DBSchemaLoader2() {
	}

	/**
	 * @return time (ms) of the latest change to the metadata, 0 if there is none
	 */
	public long getSchemaModifiedDate(Connection conn) throws SQLException {
		// max over the union is NULL when every table is empty, which is answered as 0.
		try (PreparedStatement ps = conn.prepareStatement(SQL_MODIFIED_DATE); ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				Timestamp ts = rs.getTimestamp(1);
				return ts == null ? 0L : ts.getTime();
			}
		}
		return 0L;
	}

	void load(TableManager manager, Connection conn) throws SQLException {
		Map<Integer, SubSystem> subSystems = new HashMap<>();
		try (PreparedStatement ps = conn.prepareStatement(SQL_SUBSYSTEM); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				SubSystem ss = new SubSystem(rs.getInt(1), rs.getString(2), rs.getString(3));
				subSystems.put(ss.getId(), ss);
				manager.addSubSystem(ss);
			}
		}

		Map<Integer, TableCategory> categories = new HashMap<>();
		try (PreparedStatement ps = conn.prepareStatement(SQL_CATEGORY); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				TableCategory tc = new TableCategory();
				tc.setId(rs.getInt(1));
				tc.setName(rs.getString(2));
				tc.setDescription(rs.getString(3));
				tc.setOrder(rs.getInt(4));
				tc.setPageURL(rs.getString(5));
				tc.setIconURL(rs.getString(6));
				// A category whose subsystem is inactive or missing is still kept, only without a
				// subsystem link.
				SubSystem ss = subSystems.get(rs.getInt(7));
				if (ss != null) {
					tc.setSubSystem(ss);
					ss.addTableCategory(tc);
				}
				categories.put(tc.getId(), tc);
				manager.addTableCategory(tc);
			}
		}

		Map<Integer, String> limitValueGroupNames = new HashMap<>();
		try (PreparedStatement ps = conn.prepareStatement(SQL_LIMITVALUE); ResultSet rs = ps.executeQuery()) {
			// The -1 sentinel starts a new group on the first row. Rows (5,A,x), (5,A,y),
			// (7,B,null) give group 5 the values x and y and group 7 an empty map.
			int lastId = -1;
			LinkedHashMap<String, String> values = null;
			while (rs.next()) {
				int id = rs.getInt(1);
				if (id != lastId) {
					values = new LinkedHashMap<>();
					// The map is handed over before it is filled; later rows of the same group add
					// to this same map object.
					manager.addLimitValueGroup(id, rs.getString(2), values);
					limitValueGroupNames.put(id, rs.getString(2));
					lastId = id;
				}
				String value = rs.getString(3);
				// A null value is the left join's placeholder for a group with no active values.
				if (value != null)
					values.put(value, rs.getString(4));
			}
		}

		Map<Integer, String> directories = new HashMap<>();
		try (PreparedStatement ps = conn.prepareStatement(SQL_DIRECTORY); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				directories.put(rs.getInt(1), rs.getString(2));
			}
		}

		// Local id map used to attach columns, ref-by entries and actions, so only active tables
		// can receive them.
		Map<Integer, TableImpl> tables = new HashMap<>();
		try (PreparedStatement ps = conn.prepareStatement(SQL_TABLE); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				TableImpl table = readTable(rs, categories, directories);
				tables.put(table.getId(), table);
				manager.addTable(table);
				if (table.getCategory() != null)
					table.getCategory().addTable(table);
			}
		}

		Set<Integer> securedColumns = new HashSet<>();
		try (PreparedStatement ps = conn.prepareStatement(SQL_COLUMN_PERM); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				securedColumns.add(rs.getInt(1));
			}
		}

		try (PreparedStatement ps = conn.prepareStatement(SQL_COLUMN); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				// Columns of inactive or unknown tables are skipped.
				TableImpl table = tables.get(rs.getInt(2));
				if (table == null)
					continue;
				ColumnImpl col = readColumn(rs, table, manager, limitValueGroupNames);
				col.setSecuredByUserGroup(securedColumns.contains(col.getId()));
				// Added both to its table and to the manager's own column index.
				table.addColumn(col);
				manager.addColumn(col);
			}
		}

		try (PreparedStatement ps = conn.prepareStatement(SQL_REFBYTABLE); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				TableImpl table = tables.get(rs.getInt(2));
				// The row is dropped when its table is not loaded.
				if (table != null)
					table.addRefByTable(new RefByTable(rs.getInt(1), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getString(6)));
			}
		}

		try (PreparedStatement ps = conn.prepareStatement(SQL_ACTION); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				WebAction action = new WebAction(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4),
						WebAction.DisplayTypeEnum.parse(rs.getString(5)));
				// The action is registered with the manager even when its table is not loaded; it
				// is attached to the table only when the table is found.
				manager.addWebAction(action);
				TableImpl table = tables.get(action.getTableId());
				if (table != null)
					table.addWebAction(action);
			}
		}
	}

	/**
	 * The class follows the props: "sql" makes an SQL table, "calendar" a calendar table,
	 * "attrdetail":true a table with attribute details.
	 */
	private TableImpl readTable(ResultSet rs, Map<Integer, TableCategory> categories, Map<Integer, String> directories)
			throws SQLException {
		int id = rs.getInt("id");
		String props = rs.getString("props");
		TableImpl table;
		// The props text is tested as plain substrings in this order, so props holding "sql" give
		// an SQL table even if "calendar" or "attrdetail" also appear; the attribute-detail table
		// gets its id later through define.
		if (props != null && props.contains("\"sql\"")) {
			table = new SQLTableImpl(id);
		} else if (props != null && props.contains("\"calendar\"")) {
			table = new CalendarTableImpl(id);
		} else if (props != null && props.matches("(?s).*\"attrdetail\"\\s*:\\s*true.*")) {
			table = new AttributeDetailSupportTableImpl();
		} else {
			table = new TableImpl(id);
		}
		TriggerHolder trigs = new TriggerHolder();
		int version = rs.getInt("trig_version");
		// A NULL or non-positive trigger version is taken as 1.
		if (rs.wasNull() || version <= 0)
			version = 1;
		trigs.setTrigger("AC", rs.getString("trig_ac"), version);
		trigs.setTrigger("AM", rs.getString("trig_am"), version);
		trigs.setTrigger("BM", rs.getString("trig_bm"), version);
		trigs.setTrigger("BD", rs.getString("trig_bd"), version);
		// A category id that matches no active category gives a table without category.
		table.define(id, rs.getInt("orderno"), rs.getString("name"), rs.getString("description"), rs.getString("url"),
				rs.getString("rowclass"), categories.get(rs.getInt("ad_tablecategory_id")),
				TableImpl.parseMask(rs.getString("mask")), trigs, rs.getString("comments"));
		table.setSecurityDirectory(directories.get(rs.getInt("directory_id")));
		// getInt turns a NULL id into -1, so unset links stay distinguishable from real ids.
		table.setParentTableId(getInt(rs, "parent_table_id"));
		table.setPrimaryKeyId(getInt(rs, "pk_column_id"));
		table.setAlternateKeyId(getInt(rs, "ak_column_id"));
		table.setRealTableId(getInt(rs, "realtable_id"));
		table.setFilter(rs.getString("filter"));
		// The raw props text is passed on, the same text that chose the class above.
		table.setJSONProps(props);
		table.setIconURL(rs.getString("iconurl"));
		// Only an exact "Y" sets these flags; NULL or any other value means false.
		table.setIsMenuObject("Y".equals(rs.getString("ismenuobj")));
		table.setIsBig("Y".equals(rs.getString("isbig")));
		table.setIsDropdown("Y".equals(rs.getString("isdropdown")));
		table.setModifiedDate(rs.getTimestamp("modifieddate"));
		return table;
	}

	private ColumnImpl readColumn(ResultSet rs, TableImpl table, TableManager manager,
			Map<Integer, String> limitValueGroupNames) throws SQLException {
		String colType = rs.getString("coltype");
		String displayType = rs.getString("displaytype");
		SQLType type;
		try {
			// An unknown type is logged and read as a VARCHAR of default length, so one bad row
			// does not stop the load.
			type = TypeConverterFactory.getInstance().getConverter().convert(colType);
		} catch (ConvertException e) {
			log.warn("Column {}.{} has unknown type {}, taken as varchar2", table.getName(), rs.getString("dbname"), colType);
			type = new SQLType(SQLTypes.VARCHAR, SQLTypes.getDefaultLength(SQLTypes.VARCHAR), 0);
		}
		ColumnImpl col = new ColumnImpl(rs.getInt("id"), table, rs.getString("dbname"), rs.getString("description"),
				ColumnImpl.toSQLType(type, displayType), !"N".equals(rs.getString("nullable")));
		col.setLength(type.getLength());
		col.setScale(type.getScale());
		col.setComment(rs.getString("comments"));
		col.setDisplayOrder(rs.getInt("orderno"));
		col.setSubTotalMethod(rs.getString("summethod"));
		String mask = rs.getString("mask");
		// With a NULL mask the column keeps the all-zero default, so isMaskSet is false for every
		// position and isModifiable is false for both actions.
		if (mask != null)
			col.setMask(mask);
		// Only ids are stored here; a NULL id becomes -1, which ColumnImpl.init skips.
		col.setReferenceIds(getInt(rs, "ref_table_id"), getInt(rs, "ref_column_id"));
		col.setObtainManner(rs.getString("obtainmanner"));
		int lvg = getInt(rs, "ad_limitvalue_group_id");
		// The group must be one loaded above (active); otherwise the column stays not
		// value-limited.
		if (lvg > 0 && limitValueGroupNames.containsKey(lvg)) {
			String groupName = limitValueGroupNames.get(lvg);
			col.setLimitValues(groupName, manager.getLimitValues(groupName));
		}
		col.setDefaultValue(rs.getString("defaultvalue"));
		// Modifiable unless exactly "N".
		col.setModifiable(!"N".equals(rs.getString("modifiable")));
		col.setRegExpresion(rs.getString("regexpression"));
		col.setErrorMessage(rs.getString("errmsg"));
		col.setValueInterpreter(rs.getString("interpreter"));
		col.setFilter(rs.getString("filter"));
		col.setJSONProps(rs.getString("props"));
		col.setIsAlternateKey("Y".equals(rs.getString("isak")));
		col.setIsDisplayKey("Y".equals(rs.getString("isdk")));
		col.setSequenceHead(rs.getString("sequencename"));
		col.setStatSize(rs.getInt("statsize"));
		col.setIsUpperCase("Y".equals(rs.getString("isuppercase")));
		col.setIsIndexed("Y".equals(rs.getString("isindexed")));
		col.setOnDeleteAction(rs.getString("ondelete"));
		// Without a display type the setting is derived from the column itself.
		col.setDisplaySetting(displayType == null ? new DisplaySetting(col)
				: new DisplaySetting(displayType, rs.getInt("displayrows"), rs.getInt("displaycols"),
						rs.getInt("displaywidth")));
		return col;
	}

	/**
	 * @return the number, -1 when it is null
	 */
	private static int getInt(ResultSet rs, String column) throws SQLException {
		// ResultSet.getInt gives 0 for SQL NULL, so wasNull is what tells a NULL apart from a
		// stored 0.
		int v = rs.getInt(column);
		return rs.wasNull() ? -1 : v;
	}
}
