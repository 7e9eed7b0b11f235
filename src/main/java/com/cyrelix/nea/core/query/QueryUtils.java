package com.cyrelix.nea.core.query;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers around queries: formatters, statement binding, session variables and SQL templates.
 */
public class QueryUtils {

	/**
	 * Rows a list shows when the caller sets no range.
	 */
	public final static int DEFAULT_RANGE = 10;

	/** yyyyMMdd, the form of "date number" columns. */
	public final static ThreadLocal<SimpleDateFormat> dateNumberFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));

	/** yyyy-MM-dd HH:mm:ss */
	public final static ThreadLocal<SimpleDateFormat> dateTimeSecondDashFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/** yyyy/MM/dd HH:mm:ss */
	public final static ThreadLocal<SimpleDateFormat> dateTimeSecondsFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));

	/** Two decimals, e.g. 3.14 */
	public final static ThreadLocal<DecimalFormat> floatFormatter = ThreadLocal.withInitial(() -> new DecimalFormat("#0.00"));

	/**
	 * Matches $NAME$ where NAME holds word characters and dots, e.g. $USER_ID$ or $a.b$.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$([\\w.]+)\\$");

	/**
	 * Holds a SQL with JDBC placeholders and the values to bind to them.
	 */
	public static class SQLWithParams {
		private final String sql;
		private final Object[] params;

		public SQLWithParams(String sql, Object[] params) {
			this.sql = sql;
			// Never null, so callers can bind the params without a check.
			this.params = params == null ? new Object[0] : params;
		}

		public String getSQL() {
			return sql;
		}

		public Object[] getParams() {
			return params;
		}

		@Override
		public String toString() {
			return sql + " " + java.util.Arrays.toString(params);
		}
	}

	/**
	 * The string as a SQL literal: quoted, inner quotes doubled; "null" for null.
	 */
	public static String TO_STRING(String s) {
		if (s == null) {
			return "null";
		}
		return "'" + s.replace("'", "''") + "'";
	}

	/**
	 * Pattern with the given number of decimals, e.g. "#0.00" for scale 2, "#0" for 0.
	 */
	public static DecimalFormat getDecimalFormat(int scale) {
		return new DecimalFormat("#0" + decimals(scale));
	}

	/**
	 * As {@link #getDecimalFormat(int)} with thousands grouping, for printing.
	 */
	public static DecimalFormat getPrintDecimalFormat(int scale) {
		return new DecimalFormat("#,##0" + decimals(scale));
	}

	/**
	 * ".00" for scale 2, "" for 0.
	 */
	private static String decimals(int scale) {
		// Scale 3 gives ".000"; zero or negative gives no decimals.
		return scale > 0 ? "." + "0".repeat(scale) : "";
	}

	/**
	 * 20240131 as a Date; null for 0 or a value that is not a date.
	 */
	public static Date dateNumberToDate(int dateNumber) {
		// Zero or negative numbers are never dates.
		if (dateNumber <= 0) {
			return null;
		}
		try {
			// One formatter per thread, since a SimpleDateFormat keeps state while parsing and
			// must not be shared.
			return dateNumberFormatter.get().parse(String.valueOf(dateNumber));
		} catch (ParseException e) {
			return null;
		}
	}

	public static Clob getClob(StringBuilder sb, Connection conn) throws SQLException {
		return getClob(sb == null ? null : sb.toString(), conn);
	}

	public static Clob getClob(String s, Connection conn) throws SQLException {
		Clob clob = conn.createClob();
		// A null text gives an empty Clob, not SQL NULL.
		clob.setString(1, s == null ? "" : s);
		return clob;
	}

	/**
	 * Text of a Clob, or toString of anything else; null stays null.
	 */
	public static String parseClobOrString(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Clob) {
			Clob c = (Clob) o;
			try {
				// Clob positions start at 1; this reads the whole text.
				return c.getSubString(1, (int) c.length());
			} catch (SQLException e) {
				// Unchecked, so getString callers need not handle SQLException.
				throw new QueryException("Fail to read clob:" + e.getMessage(), e);
			}
		}
		return o.toString();
	}

	/**
	 * "[1,2,3]" or "1,2,3" as int[].
	 */
	public static int[] parseIntArray(String s) {
		if (s == null) {
			return new int[0];
		}
		String t = s.trim();
		if (t.startsWith("[")) {
			t = t.substring(1);
		}
		if (t.endsWith("]")) {
			t = t.substring(0, t.length() - 1);
		}
		// "[]" or only blanks give an empty array rather than a parse failure.
		if (t.trim().length() == 0) {
			return new int[0];
		}
		String[] parts = t.split(",");
		int[] ret = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Quotes are dropped so ["1","2"] parses as well; a part that is not a number throws
			// NumberFormatException.
			ret[i] = Integer.parseInt(parts[i].trim().replace("\"", ""));
		}
		return ret;
	}

	/**
	 * The values of a multi-value text (split at the splitter, "," when none) as a JSON array
	 * text, blanks trimmed and empty values left out; null stays null.
	 */
	public static String parseToMultipleValues(String value, String splitter) {
		if (value == null) {
			return null;
		}
		String sp = Validator.isNull(splitter) ? "," : splitter;
		JSONArray ja = new JSONArray();
		// split takes a regex, so the splitter is quoted; "|" or "." would otherwise mean
		// something else. "a, ,b" gives ["a","b"].
		for (String v : value.split(Pattern.quote(sp))) {
			if (v.trim().length() > 0) {
				ja.put(v.trim());
			}
		}
		return ja.toString();
	}

	/**
	 * Input of a date column: "yyyy-MM-dd", "yyyy/MM/dd" (each with optional " HH:mm[:ss]") or
	 * "yyyyMMdd". Empty gives null for a nullable column.
	 */
	public static java.sql.Date parseInputDate(String s, Column column) throws NDSException {
		// A null column counts as nullable.
		Date d = parseInput(s, column == null || column.isNullable());
		return d == null ? null : new java.sql.Date(d.getTime());
	}

	/**
	 * Input of a date number column (see {@link #parseInputDate(String, Column)}) as yyyyMMdd.
	 * Empty gives null when nullable.
	 */
	public static BigDecimal paseInputDateNumber(String s, boolean nullable) throws NDSException {
		Date d = parseInput(s, nullable);
		// "2024-01-31 10:00" gives 20240131; the time is dropped.
		return d == null ? null : new BigDecimal(dateNumberFormatter.get().format(d));
	}

	/**
	 * The input date of {@link #parseInputDate(String, Column)}; null for an empty input when
	 * nullable.
	 */
	private static Date parseInput(String s, boolean nullable) throws NDSException {
		if (Validator.isNull(s) || s.trim().length() == 0) {
			if (nullable) {
				return null;
			}
			throw new NDSException("@can-not-be-null@");
		}
		Date d = parseDate(s.trim());
		if (d == null) {
			throw new NDSException("Not a valid date:" + s);
		}
		return d;
	}

	private static Date parseDate(String s) {
		// Slashes become dashes so one set of patterns serves both forms.
		String t = s.replace('/', '-');
		String[] patterns;
		// Eight digits alone are read as yyyyMMdd.
		if (t.matches("\\d{8}")) {
			patterns = new String[] { "yyyyMMdd" };
		} else {
			patterns = new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		}
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			// Strict, so 2024-02-30 is rejected instead of rolling over into March.
			f.setLenient(false);
			try {
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(t, pos);
				// The pattern must use the whole text: "2024-01-31 10:00" fails "yyyy-MM-dd" and
				// matches the second pattern.
				if (d != null && pos.getIndex() == t.length()) {
					return d;
				}
			} catch (Exception e) {
				// try next pattern
			}
		}
		return null;
	}

	/**
	 * A statement that can scroll (absolute(n)), with the values bound.
	 */
	public static PreparedStatement createStatement(String sql, Object[] params, Connection conn) throws SQLException {
		// Scrollable so a caller can jump to the first row of a page with absolute(n).
		PreparedStatement pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		try {
			prepareStatementWithParams(pstmt, params, conn);
		} catch (SQLException | RuntimeException e) {
			// Closed here on failure because the caller never receives the statement.
			pstmt.close();
			throw e;
		}
		return pstmt;
	}

	/**
	 * Binds the values from position 1: null (or JSON null) as NULL, a Class (e.g. Integer.class) as
	 * a NULL of that type, java.util.Date as Timestamp, strings over 4000 characters and
	 * StringBuilders as Clob.
	 */
	public static void prepareStatementWithParams(PreparedStatement pstmt, Object[] params, Connection conn) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object v = params[i];
			int idx = i + 1;
			if (v == null || JSONObject.NULL.equals(v)) {
				// A plain null is bound as VARCHAR; pass a Class to get a NULL of a numeric type.
				pstmt.setNull(idx, Types.VARCHAR);
			} else if (v instanceof Class) {
				pstmt.setNull(idx, Number.class.isAssignableFrom((Class<?>) v) ? Types.NUMERIC : Types.VARCHAR);
			} else if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) {
				pstmt.setObject(idx, v);
			} else if (v instanceof Date) {
				pstmt.setTimestamp(idx, new java.sql.Timestamp(((Date) v).getTime()));
			} else if (v instanceof String && ((String) v).length() > 4000) {
				pstmt.setClob(idx, getClob((String) v, conn));
			} else if (v instanceof StringBuilder) {
				// callers pass CLOB values as StringBuilder (SaveFavSearch, SaveFavResult)
				pstmt.setClob(idx, getClob((StringBuilder) v, conn));
			} else if (v instanceof Clob) {
				pstmt.setClob(idx, (Clob) v);
			} else if (v instanceof Character) {
				// A Character is bound as a one-character string.
				pstmt.setString(idx, v.toString());
			} else {
				pstmt.setObject(idx, v);
			}
		}
	}

	/**
	 * Locks the record (SELECT ... FOR UPDATE NOWAIT) until the transaction of the connection ends.
	 *
	 * @throws NDSException when the record is locked by another transaction (or cannot be read)
	 */
	public static void lockRecord(Table table, int objectId, Connection conn) throws NDSException {
		String pk = table.getPrimaryKey().getName();
		// Table and key names are put into the SQL as they are; only the id is bound.
		String sql = "SELECT " + pk + " FROM " + table.getRealTableName() + " WHERE " + pk + "=? FOR UPDATE NOWAIT";
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setInt(1, objectId);
			try (ResultSet rs = pstmt.executeQuery()) {
				// The row is not read; running the query takes the lock, and NOWAIT makes a lock
				// held elsewhere fail at once with SQLException instead of waiting.
				rs.next();
			}
		} catch (SQLException e) {
			throw new NDSException("Fail to lock " + table.getName() + " id=" + objectId + ":" + e.getMessage(), e);
		}
	}

	/**
	 * Replaces each key of the map found in the text (keys are written with their delimiters,
	 * e.g. "$ID$") with the value.
	 */
	public static String replaceVariables(String text, Map<String, Object> values) {
		if (text == null || values == null) {
			return text;
		}
		String ret = text;
		// Keys are replaced in map order, so a value holding a later key is replaced again. A null
		// value becomes the text "null".
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey() != null && e.getKey().length() > 0) {
				ret = ret.replace(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		return ret;
	}

	/**
	 * Replaces $NAME$ with the session attribute NAME (looked up as written, then upper and lower
	 * case); variables the session lacks stay as written.
	 */
	public static String replaceVariables(String text, QuerySession session) {
		// Text without '$' cannot hold a variable and is returned without matching.
		if (text == null || session == null || text.indexOf('$') < 0) {
			return text;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			Object v = session.getAttribute(name);
			if (v == null) {
				v = session.getAttribute(name.toUpperCase());
			}
			if (v == null) {
				v = session.getAttribute(name.toLowerCase());
			}
			// Quoted so '$' or '\' in a value are inserted as written, not read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * A session for the user, holding USER_ID, USER_NAME, AD_CLIENT_ID and AD_ORG_ID.
	 */
	public static QuerySession createQuerySession(User user) {
		QuerySessionImpl qs = new QuerySessionImpl();
		// Upper-case names; $user_id$ still finds them through the upper-case lookup.
		qs.setAttribute("USER_ID", user.getId());
		qs.setAttribute("USER_NAME", user.getName());
		qs.setAttribute("AD_CLIENT_ID", user.getClientId());
		qs.setAttribute("AD_ORG_ID", user.getOrgId());
		return qs;
	}

	/**
	 * The schema key (see {@link Database}) the connection belongs to: the one registered for its
	 * database user, else the schema of the current thread.
	 */
	public static String getCurrentSchema(Connection conn) throws SQLException {
		Database db = Database.getInstance();
		String user = conn.getMetaData().getUserName();
		// The metadata may give no user name; then the thread's schema is used.
		if (user != null && db.exists(user)) {
			return db.validateSchema(user);
		}
		return db.getLocalThreadSchema();
	}

	/**
	 * The ad_sql of that name, run through Velocity with the context, and its #{name} parameters
	 * taken from the same context.
	 */
	public static SQLWithParams parseADSQL(String sqlName, VelocityContext vc, Connection conn) throws Exception {
		return AdSqlUtils.parseADSQL(sqlName, vc, conn);
	}
}
