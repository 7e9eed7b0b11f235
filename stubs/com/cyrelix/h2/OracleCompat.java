package com.cyrelix.h2;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for Oracle built-ins and database functions on H2 (MODE=Oracle): the functions the
 * code's SQL calls that H2 lacks are registered by db/schema.sql as
 * <code>CREATE ALIAS ... FOR "com.cyrelix.h2.OracleCompat.method"</code>.
 * <ul>
 * <li>get_sequences('table'): the next id of a table, from its sequence SEQ_&lt;TABLE&gt;, created
 * when missing (replaces the Oracle function get_sequences of the product's schema)</li>
 * <li>to_number(text): Oracle's TO_NUMBER with no format</li>
 * </ul>
 */
public class OracleCompat {

	private OracleCompat() {
	}

	/**
	 * Next value of the sequence SEQ_&lt;TABLE&gt; of the table, e.g. get_sequences('ad_column')
	 * reads SEQ_AD_COLUMN. A table made at run time has no sequence yet (PermissionShell creates
	 * GROUPPERM_BAK_&lt;date&gt; and at once inserts with get_sequences on it): the sequence is
	 * then created, starting after the table's largest id.
	 */
	public static long getSequences(Connection conn, String tableName) throws SQLException {
		if (tableName == null || !tableName.trim().matches("[A-Za-z_][A-Za-z0-9_$#]*"))
			throw new SQLException("get_sequences: not a table name: " + tableName);
		String table = tableName.trim().toUpperCase();
		String seq = "SEQ_" + table;
		if (!sequenceExists(conn, seq)) {
			long start = 1;
			try (PreparedStatement ps = conn.prepareStatement("select max(id) from " + table);
					ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					start = rs.getLong(1) + 1;
			}
			try (PreparedStatement ps = conn.prepareStatement("create sequence if not exists " + seq + " start with " + start)) {
				ps.execute();
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("select " + seq + ".nextval from dual");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static boolean sequenceExists(Connection conn, String seq) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(
				"select count(*) from information_schema.sequences where sequence_schema = schema() and sequence_name = ?")) {
			ps.setString(1, seq);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1) > 0;
			}
		}
	}

	/**
	 * Oracle TO_NUMBER(text): null for null or blank text, an error for text that is no number.
	 */
	public static BigDecimal toNumber(String text) throws SQLException {
		if (text == null || text.trim().isEmpty())
			return null;
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("ORA-01722: invalid number: " + text, "22018");
		}
	}
}
