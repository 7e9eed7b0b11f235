package com.cyrelix.nea.core.util;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.sqlbuilder.BoundSql;
import com.cyrelix.nea.core.sqlbuilder.SqlContext;
import com.cyrelix.nea.core.sqlbuilder.SqlSourceBuilder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the named texts of table AD_SQL (SQL, scripts, settings), and running such SQL.
 * <p>
 * An SQL is first rendered as a Velocity template with the given context, then its #{name,...}
 * parameters are bound from the same context and the query session (see {@link SqlSourceBuilder}).
 */
public class AdSqlUtils {
	private static final Logger logger = LoggerFactory.getLogger(AdSqlUtils.class);

	private static final String SQL_VALUE = "select value from ad_sql where name=?";

	/**
	 * @return value of the ad_sql row named name in the current schema, null when there is none
	 */
	public static String getValue(String name) {
		try {
			// Any failure is wrapped in the unchecked NDSRuntimeException, so callers need not
			// declare it.
			return QueryEngine.getInstance().doQueryString(SQL_VALUE, new Object[] { name });
		} catch (Exception e) {
			throw new NDSRuntimeException("Fail to read ad_sql " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return value of the ad_sql row named name, null when there is none
	 */
	public static String getValue(String name, Connection conn) {
		try {
			return QueryEngine.getInstance().doQueryString(SQL_VALUE, new Object[] { name }, conn);
		} catch (Exception e) {
			throw new NDSRuntimeException("Fail to read ad_sql " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @param errorIfNotFound throw NDSException when the ad_sql row is missing or empty, else
	 *            return null
	 */
	public static String getADSQL(String name, boolean errorIfNotFound) throws NDSException {
		String value = getValue(name);
		// Without errorIfNotFound, a missing or empty value is returned as it is.
		if (Validator.isNull(value) && errorIfNotFound) {
			throw new NDSException("Not found ad_sql#" + name);
		}
		return value;
	}

	/**
	 * Runs the ad_sql named sqlName (see {@link #parseADSQL(String, VelocityContext, Connection)}).
	 * 
	 * @param rowAsObject rows as JSONObject (true) or as JSONArray (false; a single column query
	 *            gives the values themselves)
	 */
	public static JSONArray getDataArrayByADSQL(String sqlName, VelocityContext vc, Connection conn,
			boolean rowAsObject) throws Exception {
		QueryUtils.SQLWithParams sp = parseADSQL(sqlName, vc, conn);
		logger.debug("ad_sql {}: {}", sqlName, sp.getSQL());
		// The parameters are bound through the given connection, so the query runs in its
		// transaction and schema.
		if (rowAsObject) {
			return QueryEngine.getInstance().doQueryObjectArray(sp.getSQL(), sp.getParams(), conn);
		}
		return QueryEngine.getInstance().doQueryJSONArray(sp.getSQL(), sp.getParams(), conn);
	}

	/**
	 * The SQL of the ad_sql row named sqlName, rendered with vc and with its parameters bound.
	 * 
	 * @throws NDSException when there is no such ad_sql
	 */
	public static QueryUtils.SQLWithParams parseADSQL(String sqlName, VelocityContext vc, Connection conn)
			throws Exception {
		String sql = getValue(sqlName, conn);
		if (Validator.isNull(sql)) {
			throw new NDSException("Not found ad_sql#" + sqlName);
		}
		// No session is given, so values come only from vc and the template defaults.
		return parseSQLParams(sql, null, vc, conn);
	}

	/**
	 * Renders sql with vc as Velocity template, then turns its #{name,...} parameters into "?"
	 * with the values named in vc (or in the attributes of session).
	 * <p>
	 * Example: "select id from t where id in (#{ids,type=int,multiple=true})" with ids=[1,2] gives
	 * "select id from t where id in (?,?)" and params [1,2].
	 * 
	 * @param session may be null
	 * @param vc may be null
	 */
	public static QueryUtils.SQLWithParams parseSQLParams(String sql, QuerySession session, VelocityContext vc,
			Connection conn) throws Exception {
		// Without vc, no Velocity rendering is done, and values come only from the session and the
		// template defaults.
		Map<String, Object> params = new HashMap<>();
		if (vc != null) {
			StringWriter out = new StringWriter();
			// Velocity runs before the #{...} parameters are parsed. Its directives shape the SQL
			// text, and a $var is put into the text itself rather than bound. The class name tags
			// Velocity's log messages.
			Velocity.evaluate(vc, out, AdSqlUtils.class.getName(), sql);
			sql = out.toString();
			// Every vc key is copied, so the names used in the template also bind the #{...}
			// parameters.
			for (Object key : vc.getKeys()) {
				params.put(String.valueOf(key), vc.get(String.valueOf(key)));
			}
		}
		SqlContext context = new SqlContext();
		if (session != null) {
			context.setQuerySession(session);
		}
		// These parameters take precedence over session attributes of the same name, as SqlContext
		// looks at them first.
		context.addParameters(params);
		BoundSql boundSql = new SqlSourceBuilder(context).parse(sql).getBoundSql();
		// The SQL and the values come from the same context state, so the placeholders and the
		// values match in count.
		return new QueryUtils.SQLWithParams(boundSql.getSql(), boundSql.getParameterValues());
	}
}
