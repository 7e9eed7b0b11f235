package com.cyrelix.h2;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in, on H2 (MODE=Oracle), for the Oracle stored procedures of the product's schema that the
 * dictionary export commands (com.cyrelix.nea.core.cmd.portal.Export*Cmd) call through
 * QueryEngine.executeStoredProcedure, with no return value:
 * bs_create_adtab_script, bs_create_adcol_script, bs_create_single_col,
 * bs_create_adrefbytable_script, bs_create_adaction_script, bs_create_adparam_script,
 * bs_create_adsql_script, bs_create_adsql_script_ics and bs_create_dbtab_script. They are registered
 * as <code>CREATE ALIAS ... FOR "com.cyrelix.h2.ScriptProcedures.method"</code>.
 * <p>
 * Each writes the SQL script lines of the selected rows into BS_SQL_SCRIPT(TYPE_, SCRIPT, NAME, TAG),
 * which the command then reads back ordered by TAG, NAME. A dictionary row becomes two lines:
 * <code>DELETE FROM &lt;table&gt; WHERE ID=&lt;id&gt;;</code> and
 * <code>INSERT INTO &lt;table&gt; (...) VALUES (...);</code> (the "ics" variant of ad_sql writes one
 * line that inserts the row only where no ad_sql of that name exists). TAG orders the kinds so that a
 * row comes after the rows it refers to (subsystem, table category, table, limit group, limit value,
 * column, refbytable), then NAME, then the line number. A row already written (same TYPE_ and NAME) is
 * not written twice. bs_create_dbtab_script writes the CREATE TABLE statement of the physical table,
 * each line ending with CRLF (ExportDbTableCmd adds none).
 */
public class ScriptProcedures {

	private ScriptProcedures() {
	}

	/** bs_create_adtab_script(table name): the subsystem, table category and table rows of the table */
	public static void createAdTabScript(Connection conn, String tableName) throws SQLException {
		Row table = findRow(conn, "AD_TABLE", "NAME", tableName);
		if (table == null) {
			throw new SQLException("bs_create_adtab_script: table not found: " + tableName);
		}
		Object categoryId = table.get("AD_TABLECATEGORY_ID");
		if (categoryId != null) {
			Row category = findRow(conn, "AD_TABLECATEGORY", "ID", categoryId);
			if (category != null) {
				Object subsystemId = category.get("AD_SUBSYSTEM_ID");
				if (subsystemId != null) {
					Row subsystem = findRow(conn, "AD_SUBSYSTEM", "ID", subsystemId);
					if (subsystem != null) {
						writeRow(conn, "subsystem", "1", subsystem, false);
					}
				}
				writeRow(conn, "tablecategory", "2", category, false);
			}
		}
		writeRow(conn, "table", "3", table, false);
	}

	/** bs_create_adcol_script(table name): the columns of the table, with their limit groups and values */
	public static void createAdColScript(Connection conn, String tableName) throws SQLException {
		Row table = findRow(conn, "AD_TABLE", "NAME", tableName);
		if (table == null) {
			throw new SQLException("bs_create_adcol_script: table not found: " + tableName);
		}
		for (Row column : findRows(conn, "AD_COLUMN", "AD_TABLE_ID", table.get("ID"))) {
			writeColumn(conn, column);
		}
	}

	/** bs_create_single_col(ad_column id): the column, with its limit group and values */
	public static void createSingleCol(Connection conn, int columnId) throws SQLException {
		Row column = findRow(conn, "AD_COLUMN", "ID", columnId);
		if (column == null) {
			throw new SQLException("bs_create_single_col: column not found: " + columnId);
		}
		writeColumn(conn, column);
	}

	/** bs_create_adrefbytable_script(ad_refbytable id) */
	public static void createAdRefByTableScript(Connection conn, int refByTableId) throws SQLException {
		Row row = findRow(conn, "AD_REFBYTABLE", "ID", refByTableId);
		if (row == null) {
			throw new SQLException("bs_create_adrefbytable_script: ad_refbytable not found: " + refByTableId);
		}
		writeRow(conn, "adrefbytable", "7", row, false);
	}

	/** bs_create_adaction_script(ad_action name) */
	public static void createAdActionScript(Connection conn, String name) throws SQLException {
		writeNamed(conn, "AD_ACTION", "adaction", name, false);
	}

	/** bs_create_adparam_script(ad_param name) */
	public static void createAdParamScript(Connection conn, String name) throws SQLException {
		writeNamed(conn, "AD_PARAM", "adparam", name, false);
	}

	/** bs_create_adsql_script(ad_sql name): replaces the ad_sql row */
	public static void createAdSqlScript(Connection conn, String name) throws SQLException {
		writeNamed(conn, "AD_SQL", "adsql", name, false);
	}

	/** bs_create_adsql_script_ics(ad_sql name): adds the ad_sql row where it is missing */
	public static void createAdSqlScriptIcs(Connection conn, String name) throws SQLException {
		writeNamed(conn, "AD_SQL", "adsql", name, true);
	}

	/** bs_create_dbtab_script(table name): CREATE TABLE of the physical table */
	public static void createDbTabScript(Connection conn, String tableName) throws SQLException {
		String table = tableName == null ? null : tableName.trim().toUpperCase();
		if (table == null || !table.matches("[A-Z_][A-Z0-9_$#]*")) {
			throw new SQLException("bs_create_dbtab_script: not a table name: " + tableName);
		}
		DatabaseMetaData md = conn.getMetaData();
		List<String> cols = new ArrayList<>();
		try (ResultSet rs = md.getColumns(null, conn.getSchema(), table, null)) {
			while (rs.next()) {
				cols.add("  " + rs.getString("COLUMN_NAME") + " "
						+ oracleType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"))
						+ ("NO".equals(rs.getString("IS_NULLABLE")) ? " NOT NULL" : ""));
			}
		}
		if (cols.isEmpty()) {
			throw new SQLException("bs_create_dbtab_script: table not found in database: " + tableName);
		}
		if (exists(conn, "dbtable", table)) {
			return;
		}
		List<String> pk = new ArrayList<>();
		try (ResultSet rs = md.getPrimaryKeys(null, conn.getSchema(), table)) {
			while (rs.next()) {
				pk.add(rs.getString("COLUMN_NAME"));
			}
		}
		List<String> lines = new ArrayList<>();
		lines.add("CREATE TABLE " + table + " (");
		for (int i = 0; i < cols.size(); i++) {
			lines.add(cols.get(i) + (i < cols.size() - 1 || !pk.isEmpty() ? "," : ""));
		}
		if (!pk.isEmpty()) {
			lines.add("  PRIMARY KEY (" + String.join(", ", pk) + ")");
		}
		lines.add(");");
		for (int i = 0; i < lines.size(); i++) {
			insert(conn, "dbtable", lines.get(i) + "\r\n", table, tag("1", table, i));
		}
	}

	// ------------------------------------------------------------------ helpers

	private static void writeColumn(Connection conn, Row column) throws SQLException {
		Object groupId = column.get("AD_LIMITVALUE_GROUP_ID");
		if (groupId != null) {
			Row group = findRow(conn, "AD_LIMITVALUE_GROUP", "ID", groupId);
			if (group != null) {
				writeRow(conn, "limitgroup", "4", group, false);
				for (Row value : findRows(conn, "AD_LIMITVALUE", "AD_LIMITVALUE_GROUP_ID", groupId)) {
					writeRow(conn, "limit", "5", value, false);
				}
			}
		}
		writeRow(conn, "column", "6", column, false);
	}

	private static void writeNamed(Connection conn, String table, String type, String name, boolean onlyMissing)
			throws SQLException {
		List<Row> rows = findRows(conn, table, "NAME", name);
		if (rows.isEmpty()) {
			throw new SQLException("no " + table + " named " + name);
		}
		for (Row row : rows) {
			// one named row per call: its lines are always written, since the commands call these on a
			// connection of their own while their delete of the older lines is not committed yet
			writeLines(conn, type, "1", row, onlyMissing, n(row));
		}
	}

	/**
	 * Writes the lines of one row, named &lt;table&gt;#&lt;id&gt; (for ad_* rows with a NAME, the
	 * name), unless a row of that type and name is written already.
	 */
	private static void writeRow(Connection conn, String type, String order, Row row, boolean onlyMissing)
			throws SQLException {
		String name = n(row);
		if ("column".equals(type) || "limit".equals(type)) {
			// named by the row: column names repeat across tables, values have no name
			name = row.table + "#" + row.get("ID") + (row.get("NAME") == null ? "" : " " + row.get("NAME"));
		}
		if (exists(conn, type, name)) {
			return;
		}
		writeLines(conn, type, order, row, onlyMissing, name);
	}

	private static String n(Row row) {
		Object n = row.get("NAME");
		return n == null ? row.table + "#" + row.get("ID") : n.toString();
	}

	private static void writeLines(Connection conn, String type, String order, Row row, boolean onlyMissing, String name)
			throws SQLException {
		Object n = row.get("NAME");
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (int i = 0; i < row.names.size(); i++) {
			if (i > 0) {
				cols.append(", ");
				vals.append(", ");
			}
			cols.append(row.names.get(i));
			vals.append(literal(row.values.get(i)));
		}
		if (onlyMissing) {
			insert(conn, type, "INSERT INTO " + row.table + " (" + cols + ") SELECT " + vals
					+ " FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM " + row.table + " WHERE NAME = " + literal(n) + ");",
					name, tag(order, name, 0));
		} else {
			insert(conn, type, "DELETE FROM " + row.table + " WHERE ID = " + literal(row.get("ID")) + ";", name,
					tag(order, name, 0));
			insert(conn, type, "INSERT INTO " + row.table + " (" + cols + ") VALUES (" + vals + ");", name,
					tag(order, name, 1));
		}
	}

	/**
	 * TAG: kind order, then name, then line number, so that ORDER BY TAG keeps a row's lines together
	 * and in order.
	 */
	private static String tag(String order, String name, int line) {
		String t = order + " " + name + " " + String.format("%05d", line);
		return t.length() > 255 ? t.substring(0, 249) + String.format("%06d", line) : t;
	}

	private static boolean exists(Connection conn, String type, String name) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM BS_SQL_SCRIPT WHERE TYPE_ = ? AND NAME = ?")) {
			ps.setString(1, type);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1) > 0;
			}
		}
	}

	private static void insert(Connection conn, String type, String script, String name, String tag) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO BS_SQL_SCRIPT (TYPE_, SCRIPT, NAME, TAG) VALUES (?, ?, ?, ?)")) {
			ps.setString(1, type);
			ps.setString(2, script);
			ps.setString(3, name);
			ps.setString(4, tag);
			ps.executeUpdate();
		}
	}

	/** one row: its table and its columns' names and values, in table order */
	private static class Row {
		final String table;
		final List<String> names = new ArrayList<>();
		final List<Object> values = new ArrayList<>();

		Row(String table) {
			this.table = table;
		}

		Object get(String column) {
			int i = names.indexOf(column);
			return i < 0 ? null : values.get(i);
		}
	}

	private static Row findRow(Connection conn, String table, String column, Object value) throws SQLException {
		List<Row> rows = findRows(conn, table, column, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** rows of table whose column equals value (a NAME is compared case-insensitively), by ID */
	private static List<Row> findRows(Connection conn, String table, String column, Object value) throws SQLException {
		List<Row> rows = new ArrayList<>();
		if (value == null) {
			return rows;
		}
		boolean byName = "NAME".equals(column);
		String sql = "SELECT * FROM " + table + " WHERE " + (byName ? "UPPER(NAME) = UPPER(?)" : column + " = ?")
				+ " ORDER BY ID";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setObject(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Row row = new Row(table);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.names.add(md.getColumnLabel(i).toUpperCase());
						Object v = rs.getObject(i);
						if (v instanceof Clob) {
							Clob c = (Clob) v;
							v = c.getSubString(1, (int) c.length());
						}
						row.values.add(v);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** Oracle SQL literal of a value */
	private static String literal(Object v) {
		if (v == null) {
			return "NULL";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Number) {
			return v.toString();
		}
		if (v instanceof java.util.Date) {
			return "TO_DATE('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v)
					+ "', 'YYYY-MM-DD HH24:MI:SS')";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}

	/** Oracle type of a JDBC column type */
	private static String oracleType(int type, int size, int scale) {
		switch (type) {
		case Types.VARCHAR:
		case Types.NVARCHAR:
			return "VARCHAR2(" + size + ")";
		case Types.CHAR:
		case Types.NCHAR:
			return "CHAR(" + size + ")";
		case Types.CLOB:
		case Types.NCLOB:
			return "CLOB";
		case Types.BLOB:
		case Types.VARBINARY:
		case Types.BINARY:
			return "BLOB";
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
			return "DATE";
		case Types.NUMERIC:
		case Types.DECIMAL:
			return scale > 0 ? "NUMBER(" + size + "," + scale + ")" : "NUMBER(" + size + ")";
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "NUMBER(" + size + ")";
		default:
			return "NUMBER";
		}
	}
}
