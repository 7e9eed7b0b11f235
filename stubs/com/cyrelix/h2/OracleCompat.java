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
 * <li>get_sequences('table'): the next id of a table, from its sequence SEQ_&lt;TABLE&gt; (replaces
 * the Oracle function get_sequences of the product's schema)</li>
 * <li>to_number(text): Oracle's TO_NUMBER with no format</li>
 * </ul>
 */
public class OracleCompat {

	private OracleCompat() {
	}

	/**
	 * Next value of the sequence SEQ_&lt;TABLE&gt; of the table, e.g. get_sequences('ad_column')
	 * reads SEQ_AD_COLUMN.
	 */
	public static long getSequences(Connection conn, String tableName) throws SQLException {
		if (tableName == null || !tableName.trim().matches("[A-Za-z_][A-Za-z0-9_$#]*"))
			throw new SQLException("get_sequences: not a table name: " + tableName);
		String seq = "SEQ_" + tableName.trim().toUpperCase();
		try (PreparedStatement ps = conn.prepareStatement("select " + seq + ".nextval from dual");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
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
