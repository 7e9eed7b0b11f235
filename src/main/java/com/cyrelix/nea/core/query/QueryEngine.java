package com.cyrelix.nea.core.query;

import com.cyrelix.nea.core.schema.Database;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL with parameters. Every method taking a Connection uses it and leaves it open; the others
 * take a connection of the current thread's schema (see {@link Database#getLocalDataSource()}) and
 * close it before returning. SQL errors come out as {@link QueryException}.
 * <p>
 * Rows as JSON: values of a single-column query are returned as they are, several columns as a
 * JSONArray per row; rows as JSONObject use the column labels in lower case. Clob values are read
 * as String, whole numbers as Integer or Long.
 */
public class QueryEngine {

	private static final Logger log = LoggerFactory.getLogger(QueryEngine.class);

	/**
	 * Created lazily by the synchronized getInstance. The class keeps no state.
	 */
	private static QueryEngine instance;

	@FunctionalInterface
	private interface Work<T> {
		T run(Connection conn) throws Exception;
	}

	@FunctionalInterface
	private interface SqlFunction<A, R> {
		R apply(A a) throws SQLException;
	}

	private QueryEngine() {
	}

	public static synchronized QueryEngine getInstance() {
		if (instance == null) {
			instance = new QueryEngine();
		}
		return instance;
	}

	public QueryRequestImpl createRequest(QuerySession session) {
		// Always the request class of the db.oracle package.
		return new com.cyrelix.nea.core.db.oracle.QueryRequestImpl(session);
	}

	// ------------------------------------------------------------ connections

	/**
	 * A connection of the current thread's schema; the caller closes it.
	 */
	public Connection getConnection() {
		try {
			return Database.getInstance().getLocalDataSource().getConnection();
		} catch (Exception e) {
			throw new QueryException("Fail to get connection:" + e.getMessage(), e);
		}
	}

	/**
	 * A connection of that schema; the caller closes it.
	 */
	public Connection getConnection(String schema) {
		try {
			return Database.getInstance().getDataSource(schema).getConnection();
		} catch (Exception e) {
			throw new QueryException("Fail to get connection of schema " + schema + ":" + e.getMessage(), e);
		}
	}

	public void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Throwable t) {
				log.debug("Fail to close connection", t);
			}
		}
	}

	/**
	 * A connection is taken only when conn is null, and only that one is closed. A QueryException
	 * thrown by work passes through without being logged or wrapped.
	 */
	private <T> T run(String sql, Object params, Connection conn, Work<T> work) {
		boolean own = conn == null;
		Connection c = own ? getConnection() : conn;
		long start = System.currentTimeMillis();
		try {
			return work.run(c);
		} catch (QueryException e) {
			throw e;
		} catch (Exception e) {
			log.error("Fail to run sql: {}, params: {}", sql, toText(params), e);
			// The message carries the SQL so callers see which statement failed. The parameters go
			// only to the log.
			throw new QueryException(e.getMessage() + " (sql=" + sql + ")", e);
		} finally {
			if (log.isDebugEnabled()) {
				// The timing is logged in finally, so failed statements are timed too.
				log.debug("({} ms) {} {}", System.currentTimeMillis() - start, sql, toText(params));
			}
			if (own) {
				closeConnection(c);
			}
		}
	}

	private static String toText(Object params) {
		// Arrays are printed element by element. Lists print through their own toString.
		if (params instanceof Object[]) {
			return Arrays.toString((Object[]) params);
		}
		return String.valueOf(params);
	}

	// ------------------------------------------------------------ updates

	public int executeUpdate(String sql) {
		return executeUpdate(sql, null, null);
	}

	public int executeUpdate(String sql, Object[] params) {
		return executeUpdate(sql, params, null);
	}

	public int executeUpdate(String sql, Connection conn) {
		return executeUpdate(sql, null, conn);
	}

	/**
	 * @return the number of rows changed
	 */
	public int executeUpdate(String sql, Object[] params, Connection conn) {
		return run(sql, params, conn, c -> {
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				QueryUtils.prepareStatementWithParams(pstmt, params, c);
				return pstmt.executeUpdate();
			}
		});
	}

	/**
	 * Runs the statement once per parameter array, as one batch.
	 *
	 * @return the number of rows changed in all
	 */
	public int executeUpdateList(String sql, List<Object[]> paramsList, Connection conn) {
		return run(sql, paramsList, conn, c -> {
			// An empty list returns 0 without preparing anything. An own connection is still taken
			// and closed.
			if (paramsList == null || paramsList.isEmpty()) {
				return 0;
			}
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				for (Object[] params : paramsList) {
					QueryUtils.prepareStatementWithParams(pstmt, params, c);
					pstmt.addBatch();
				}
				int total = 0;
				for (int n : pstmt.executeBatch()) {
					// SUCCESS_NO_INFO counts one row
					total += (n == java.sql.Statement.SUCCESS_NO_INFO) ? 1 : Math.max(n, 0);
				}
				return total;
			}
		});
	}

	/**
	 * The next id of the table, from the database function get_sequences.
	 */
	public int getSequence(String tableName, Connection conn) {
		// Through doQueryInt, so no row or a null value gives -1.
		return doQueryInt("select get_sequences(?) from dual", new Object[] { tableName }, conn);
	}

	// ------------------------------------------------------------ stored procedures

	public SPResult executeStoredProcedure(String name, List<?> params, boolean hasReturnValue) {
		return executeStoredProcedure(name, params, hasReturnValue, null);
	}

	public SPResult executeStoredProcedure(String name, List<?> params, Connection conn) {
		return executeStoredProcedure(name, params, false, conn);
	}

	/**
	 * Calls <code>{call name(?,...)}</code> with the parameters.
	 *
	 * @param hasReturnValue the procedure has two more (OUT) parameters after the given ones: a
	 *            code (0 for success) and a message, returned as SPResult
	 */
	public SPResult executeStoredProcedure(String name, List<?> params, boolean hasReturnValue, Connection conn) {
		int n = params == null ? 0 : params.size();
		StringBuilder sb = new StringBuilder("{call ").append(name).append('(');
		// hasReturnValue adds two placeholders. With 3 params the call is "{call p(?,?,?,?,?)}"
		// and the OUT parameters sit at 4 and 5.
		for (int i = 0; i < n + (hasReturnValue ? 2 : 0); i++) {
			sb.append(i > 0 ? ",?" : "?");
		}
		String sql = sb.append(")}").toString();
		return run(sql, params, conn, c -> {
			try (CallableStatement cstmt = c.prepareCall(sql)) {
				// IN values are bound to positions 1..n. The OUT positions n+1 and n+2 are
				// registered after them.
				QueryUtils.prepareStatementWithParams(cstmt, params == null ? null : params.toArray(), c);
				if (hasReturnValue) {
					cstmt.registerOutParameter(n + 1, Types.INTEGER);
					cstmt.registerOutParameter(n + 2, Types.VARCHAR);
				}
				cstmt.execute();
				if (hasReturnValue) {
					return new SPResult(cstmt.getInt(n + 1), cstmt.getString(n + 2));
				}
				// Without a return value the result is an empty SPResult.
				return new SPResult();
			}
		});
	}

	// ------------------------------------------------------------ single values

	/**
	 * The first column of the first row as an int; -1 when there is no row or the value is null or
	 * not a number.
	 */
	public int doQueryInt(String sql, Object[] params) {
		return doQueryInt(sql, params, null);
	}

	public int doQueryInt(String sql, Object[] params, Connection conn) {
		Object v = doQueryOne(sql, params, conn);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v != null) {
			try {
				// Text is read as a decimal and intValue drops the fraction, so "12.9" gives 12.
				// Text that is not a number gives -1.
				return new BigDecimal(v.toString().trim()).intValue();
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * The first column of the first row as the driver gives it (a Clob stays a Clob, valid only while
	 * the connection is open); null when there is no row.
	 */
	public Object doQueryOne(String sql, Object[] params) {
		return doQueryOne(sql, params, null);
	}

	public Object doQueryOne(String sql, Object[] params, Connection conn) {
		// own is fixed before run. With a caller's connection a Clob is returned unread, since it
		// stays readable while that connection is open.
		boolean own = conn == null;
		return run(sql, params, conn, c -> {
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				QueryUtils.prepareStatementWithParams(pstmt, params, c);
				try (ResultSet rs = pstmt.executeQuery()) {
					if (!rs.next()) {
						return null;
					}
					Object v = rs.getObject(1);
					// a Clob is unreadable after its connection closed
					if (own && v instanceof Clob) {
						v = QueryUtils.parseClobOrString(v);
					}
					return v;
				}
			}
		});
	}

	/**
	 * The first column of the first row as text; null when there is no row.
	 */
	public String doQueryString(String sql, Object[] params) {
		return doQueryString(sql, params, null);
	}

	public String doQueryString(String sql, Object[] params, Connection conn) {
		return QueryUtils.parseClobOrString(doQueryOne(sql, params, conn));
	}

	/**
	 * The first row as a JSONObject (labels in lower case); null when there is no row.
	 */
	public JSONObject doQueryObject(String sql, Object[] params) {
		return doQueryObject(sql, params, null);
	}

	public JSONObject doQueryObject(String sql, Object[] params, Connection conn) {
		// A range of 1 stops reading after the first row.
		JSONArray rows = doQueryObjectArray(sql, params, 0, 1, conn, false);
		return rows.length() == 0 ? null : rows.getJSONObject(0);
	}

	// ------------------------------------------------------------ lists

	/**
	 * Every row as a JSONObject, labels in lower case.
	 */
	public JSONArray doQueryObjectArray(String sql, Object[] params) {
		return doQueryObjectArray(sql, params, 0, -1, null, false);
	}

	public JSONArray doQueryObjectArray(String sql, Object[] params, Connection conn) {
		return doQueryObjectArray(sql, params, 0, -1, conn, false);
	}

	/**
	 * Rows start+1 .. start+range (all from start when range &lt;= 0) as JSONObjects.
	 *
	 * @param keepLabelCase keys as the database writes the labels, instead of lower case
	 */
	public JSONArray doQueryObjectArray(String sql, Object[] params, int start, int range, Connection conn, boolean keepLabelCase) {
		return doQueryRows(sql, params, start, range, conn, meta -> {
			String[] labels = labels(meta, !keepLabelCase);
			return rs -> toJSONObject(rs, labels);
		});
	}

	/**
	 * Every row: the value itself for a single-column query, else a JSONArray.
	 */
	public JSONArray doQueryJSONArray(String sql, Object[] params) {
		return doQueryJSONArray(sql, params, 0, -1, null, false);
	}

	public JSONArray doQueryJSONArray(String sql, Object[] params, Connection conn) {
		return doQueryJSONArray(sql, params, 0, -1, conn, false);
	}

	/**
	 * Rows start+1 .. start+range (all from start when range &lt;= 0).
	 *
	 * @param rowAsArray every row as a JSONArray, also for a single-column query
	 */
	public JSONArray doQueryJSONArray(String sql, Object[] params, int start, int range, Connection conn, boolean rowAsArray) {
		return doQueryRows(sql, params, start, range, conn, meta -> {
			int cols = meta.getColumnCount();
			// The column count is read once from the metadata and used for every row.
			return rs -> cols == 1 && !rowAsArray ? toJSONValue(rs.getObject(1)) : toJSONArray(rs, cols);
		});
	}

	/**
	 * Rows start+1 .. start+range (all from start when range &lt;= 0), each read by the reader that
	 * readerOf makes from the metadata of the result.
	 */
	private JSONArray doQueryRows(String sql, Object[] params, int start, int range, Connection conn,
			SqlFunction<ResultSetMetaData, SqlFunction<ResultSet, Object>> readerOf) {
		return run(sql, params, conn, c -> {
			JSONArray ret = new JSONArray();
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				QueryUtils.prepareStatementWithParams(pstmt, params, c);
				try (ResultSet rs = pstmt.executeQuery()) {
					SqlFunction<ResultSet, Object> reader = readerOf.apply(rs.getMetaData());
					int idx = 0;
					while (rs.next()) {
						// Rows before start are still fetched and skipped here, because idx counts
						// every row.
						if (idx++ < start) {
							continue;
						}
						ret.put(reader.apply(rs));
						// A range of 0 or less means no limit.
						if (range > 0 && ret.length() >= range) {
							break;
						}
					}
				}
			}
			return ret;
		});
	}

	/**
	 * Every row: the value itself for a single-column query, else a List of the values.
	 */
	public List<Object> doQueryList(String sql) {
		return doQueryList(sql, null, null);
	}

	public List<Object> doQueryList(String sql, Object[] params, Connection conn) {
		return run(sql, params, conn, c -> {
			List<Object> ret = new ArrayList<>();
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				QueryUtils.prepareStatementWithParams(pstmt, params, c);
				try (ResultSet rs = pstmt.executeQuery()) {
					int cols = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						if (cols == 1) {
							ret.add(toValue(rs.getObject(1)));
						} else {
							List<Object> row = new ArrayList<>(cols);
							for (int i = 1; i <= cols; i++) {
								row.add(toValue(rs.getObject(i)));
							}
							ret.add(row);
						}
					}
				}
			}
			return ret;
		});
	}

	/**
	 * Hands every row to the handler, as JSONObject (labels in lower case) or JSONArray as the
	 * handler asks, after {@link ObjectResultHandler#init(ResultSetMetaData)}.
	 */
	public void doQueryObjectResultSet(String sql, Object[] params, Connection conn, ObjectResultHandler handler) {
		run(sql, params, conn, c -> {
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				QueryUtils.prepareStatementWithParams(pstmt, params, c);
				try (ResultSet rs = pstmt.executeQuery()) {
					ResultSetMetaData meta = rs.getMetaData();
					// init runs before isObjectRow is read, and isObjectRow is read once for all
					// rows.
					handler.init(meta);
					boolean asObject = handler.isObjectRow();
					// Labels are always lower case here. In array mode only their count is used.
					String[] labels = labels(meta, true);
					while (rs.next()) {
						if (asObject) {
							handler.handleRow(toJSONObject(rs, labels));
						} else {
							handler.handleRow(toJSONArray(rs, labels.length));
						}
					}
				}
			}
			return null;
		});
	}

	// ------------------------------------------------------------ requests

	public QueryResult doQuery(QueryRequestImpl request) {
		return doQuery(request, null);
	}

	/**
	 * Reads the rows of the request (its range only, when it has one); the total row count is
	 * counted with {@link QueryRequestImpl#toCountSQL()} when a range may have cut it.
	 */
	public QueryResult doQuery(QueryRequestImpl request, Connection conn) {
		String sql = request.toSQLWithRange();
		Object[] params = request.getSqlTableParameterValues();
		return run(sql, params, conn, c -> {
			List<Object[]> rows = new ArrayList<>();
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				QueryUtils.prepareStatementWithParams(pstmt, params, c);
				try (ResultSet rs = pstmt.executeQuery()) {
					int cols = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						Object[] row = new Object[cols];
						for (int i = 0; i < cols; i++) {
							row[i] = toValue(rs.getObject(i + 1));
						}
						rows.add(row);
					}
				}
			}
			int total = rows.size();
			if (request.hasRange()) {
				// The count runs on the same connection c, before an own connection is closed,
				// with the same parameters. Without a range, rows.size() is the total.
				total = doQueryInt(request.toCountSQL(), params, c);
			}
			return new QueryResult(rows, total);
		});
	}

	/**
	 * The number of rows the request matches.
	 */
	public int getTotalResultRowCount(QueryRequest request) {
		// Only QueryRequestImpl is accepted. Any other implementation fails the cast.
		QueryRequestImpl req = (QueryRequestImpl) request;
		return doQueryInt(req.toCountSQL(), req.getSqlTableParameterValues());
	}

	// ------------------------------------------------------------ values

	private static String[] labels(ResultSetMetaData meta, boolean lowerCase) throws SQLException {
		String[] ret = new String[meta.getColumnCount()];
		for (int i = 0; i < ret.length; i++) {
			String label = meta.getColumnLabel(i + 1);
			ret[i] = lowerCase ? label.toLowerCase() : label;
		}
		return ret;
	}

	private static JSONObject toJSONObject(ResultSet rs, String[] labels) throws SQLException {
		JSONObject jo = new JSONObject();
		for (int i = 0; i < labels.length; i++) {
			Object v = toValue(rs.getObject(i + 1));
			// A null value leaves its key out of the object. Arrays keep JSONObject.NULL so
			// positions hold.
			if (v != null) {
				jo.put(labels[i], v);
			}
		}
		return jo;
	}

	private static JSONArray toJSONArray(ResultSet rs, int cols) throws SQLException {
		JSONArray row = new JSONArray();
		for (int i = 1; i <= cols; i++) {
			row.put(toJSONValue(rs.getObject(i)));
		}
		return row;
	}

	private static Object toJSONValue(Object v) {
		Object ret = toValue(v);
		return ret == null ? JSONObject.NULL : ret;
	}

	/**
	 * Clob as String, whole BigDecimal as Integer/Long, Blob as null.
	 */
	private static Object toValue(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Clob) {
			return QueryUtils.parseClobOrString(v);
		}
		// Blob content is not read and comes out as null.
		if (v instanceof Blob) {
			return null;
		}
		if (v instanceof BigDecimal) {
			BigDecimal d = (BigDecimal) v;
			// Whole values become Integer, or Long beyond int range. The signum test covers a zero
			// such as 0E-10 with positive scale. "5.00" gives 5, "2.5" stays BigDecimal, and a
			// value beyond long range fails longValueExact and stays BigDecimal.
			if (d.signum() == 0 || d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0) {
				try {
					long l = d.longValueExact();
					if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
						return (int) l;
					}
					return l;
				} catch (ArithmeticException e) {
					return d;
				}
			}
		}
		return v;
	}
}
