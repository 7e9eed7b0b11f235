package com.cyrelix.nea.core.control.util;

import com.cyrelix.nea.core.control.ejb.DefaultWebEventHelper;
import com.cyrelix.nea.core.control.event.DefaultEventContext;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.event.EventContext;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.web.config.QueryListConfigManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.PairTable;
import com.cyrelix.nea.util.Tools;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the JSON of AJAX/REST requests into events and queries.
 * <p>
 * Query JSON:
 * 
 * <pre>
 * {
 *   "table": name or id of the main table,
 *   "params": {"COLUMN" or "TABLE.COL.COL": condition ("=5", "like 'a%'", "10~20", ...) or [values]},
 *   "dir_perm": directory permission the records must be granted (default 1, read),
 *   "orderby": "COLUMN" | {"column":"COLUMN","asc":true} | [ {...}, ... ],
 *   "start": first row (0), "range": row count (no limit when not positive),
 *   "columns": ["COLUMN" or "TABLE.COL.COL", ...]  (rest queries; default: the columns shown on the forms)
 * }
 * </pre>
 */
public class AjaxUtils {

	/**
	 * Name of the event made from the request JSON.
	 */
	public static final String EVENT_NAME = "CommandEvent";

	/**
	 * The query of the JSON: main table, filter (params), the user's security filter, order and
	 * range; no selections.
	 */
	public static QueryRequestImpl parseQuery(JSONObject jo, QuerySession session, int userId, Locale locale)
			throws NDSException {
		TableManager manager = TableManager.getInstance();
		Object tableObj = jo.opt("table");
		Table table = tableObj == null ? null : manager.findTable(tableObj);
		if (table == null) {
			throw new NDSException("table not found: " + tableObj);
		}
		QueryRequestImpl query = QueryEngine.getInstance().createRequest(session);
		query.setMainTable(table.getId());

		JSONObject params = jo.optJSONObject("params");
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.opt(key);
				if (value == null || JSONObject.NULL.equals(value)) {
					continue;
				}
				String cond = (value instanceof JSONArray) ? toINCondition((JSONArray) value) : value.toString().trim();
				if (cond.length() == 0) {
					continue;
				}
				query.addParam(new Expression(toColumnLink(table, key), cond, null));
			}
		}

		if (userId > 0) {
			int dirPerm = jo.optInt("dir_perm", 1);
			Expression security = SecurityUtils.getSecurityFilter(table.getName(), dirPerm, userId, session);
			if (security != null && !security.isEmpty()) {
				query.addParam(security);
			}
		}

		Object orderby = jo.opt("orderby");
		if (orderby instanceof String && ((String) orderby).trim().length() > 0) {
			query.addOrderBy(toColumnLink(table, (String) orderby).getColumnIDs(), jo.optBoolean("asc", true));
		} else if (orderby instanceof JSONObject) {
			addOrderBy(query, table, (JSONObject) orderby);
		} else if (orderby instanceof JSONArray) {
			JSONArray ja = (JSONArray) orderby;
			for (int i = 0; i < ja.length(); i++) {
				Object o = ja.opt(i);
				if (o instanceof JSONObject) {
					addOrderBy(query, table, (JSONObject) o);
				} else if (o != null) {
					query.addOrderBy(toColumnLink(table, o.toString()).getColumnIDs(), true);
				}
			}
		}

		int range = jo.optInt("range", -1);
		if (range > 0) {
			query.setRange(Math.max(0, jo.optInt("start", 0)), range);
		}
		return query;
	}

	public static QueryRequestImpl parseRestQuery(JSONObject jo, QuerySession session, int userId, Locale locale)
			throws NDSException {
		return parseRestQuery(jo, session, userId, locale, null);
	}

	/**
	 * The query of parseQuery with its selections: the "columns" of the JSON, or the columns of
	 * the query list config "qlcid" (QueryListConfig.getSelections; without one, the columns shown
	 * on the forms) that the user's security grade allows.
	 * 
	 * @param selections when not null, gets the column link of each selection, in order
	 */
	public static QueryRequestImpl parseRestQuery(JSONObject jo, QuerySession session, int userId, Locale locale,
			ArrayList<ColumnLink> selections) throws NDSException {
		QueryRequestImpl query = parseQuery(jo, session, userId, locale);
		Table table = query.getMainTable();
		ArrayList<ColumnLink> links = new ArrayList<ColumnLink>();
		JSONArray columns = jo.optJSONArray("columns");
		User user = userId > 0 ? SecurityUtils.getUser(userId) : null;
		int sgrade = user == null ? 0 : user.getSecurityGrade();
		if (columns != null && columns.length() > 0) {
			for (int i = 0; i < columns.length(); i++) {
				ColumnLink link = toColumnLink(table, columns.getString(i));
				// as QueryListConfig.getSelections: a link with a column above the user's grade is left out
				if (Arrays.stream(link.getColumns()).allMatch(col -> col.getSecurityGrade() <= sgrade)) {
					links.add(link);
				}
			}
		} else {
			// the columns of the query list config "qlcid"; without one, those shown on the forms
			links.addAll(QueryListConfigManager.getInstance().getQueryListConfig(table.getId(), jo.optString("qlcid", null))
					.getSelections(sgrade, session));
		}
		for (ColumnLink link : links) {
			query.addSelection(link.getColumnIDs(), false, null);
		}
		if (selections != null) {
			selections.addAll(links);
		}
		return query;
	}

	private static void addOrderBy(QueryRequestImpl query, Table table, JSONObject o) throws NDSException {
		String column = o.optString("column", null);
		if (column != null && column.trim().length() > 0) {
			query.addOrderBy(toColumnLink(table, column).getColumnIDs(), o.optBoolean("asc", true));
		}
	}

	/**
	 * @param name a column of table, or a link "TABLE.COL.COL"
	 */
	private static ColumnLink toColumnLink(Table table, String name) throws NDSException {
		String n = name.trim();
		if (n.indexOf('.') > 0) {
			return new ColumnLink(n.toUpperCase());
		}
		Column col = table.getColumn(n.toUpperCase());
		if (col == null) {
			throw new NDSException("column " + n + " not found in table " + table.getName());
		}
		return new ColumnLink(new int[] { col.getId() });
	}

	/**
	 * "in (1,'a',...)", strings quoted.
	 */
	private static String toINCondition(JSONArray values) {
		StringBuilder sb = new StringBuilder("in (");
		for (int i = 0; i < values.length(); i++) {
			Object v = values.opt(i);
			if (i > 0) {
				sb.append(",");
			}
			if (v instanceof Number) {
				sb.append(v);
			} else {
				sb.append("'").append(String.valueOf(v).replace("'", "''")).append("'");
			}
		}
		return sb.append(")").toString();
	}

	/**
	 * The event of flat request JSON: each member becomes a parameter (strings for plain values,
	 * JSONObject/JSONArray as they are), and the whole object the parameter "jsonObject".
	 */
	public static DefaultWebEvent createEvent(JSONObject jo, EventContext context) {
		DefaultWebEvent event = new DefaultWebEvent(EVENT_NAME, context);
		for (String key : jo.keySet()) {
			Object value = jo.opt(key);
			if (value == null || JSONObject.NULL.equals(value)) {
				continue;
			}
			if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String) {
				event.setParameter(key, value);
			} else {
				event.setParameter(key, value.toString());
			}
		}
		event.put(DefaultWebEvent.JSON_OBJECT, jo);
		return event;
	}

	/**
	 * The event of one REST transaction {"command":..., "params":{...}}: the params with the
	 * command, as createEvent does.
	 */
	public static DefaultWebEvent createEventByRestTransaction(JSONObject tran, EventContext context) {
		JSONObject params = tran.optJSONObject("params");
		JSONObject jo = new JSONObject();
		if (params != null) {
			for (String key : params.keySet()) {
				jo.put(key, params.get(key));
			}
		}
		jo.put("command", tran.getString("command"));
		return createEvent(jo, context);
	}

	/**
	 * Runs the request JSON (member "command" names the Command) and answers with code, the
	 * translated message, callbackEvent (member "callbackEvent", else the command) and data (the
	 * result's restResult, else its data).
	 */
	public static Result handle(JSONObject jo, DefaultEventContext context) throws Exception {
		DefaultWebEvent event = createEvent(jo, context);
		ValueHolder vh = new DefaultWebEventHelper().handleEvent(event);
		Result result = new Result();
		result.setCode(Tools.getInt(vh.get("code"), 0));
		Object message = vh.get("message");
		if (message != null) {
			result.setMessage(MessagesHolder.getInstance().translateMessage(message.toString(), context.getLocale()));
		}
		result.setCallbackEvent(jo.optString("callbackEvent", jo.optString("command")));
		Object data = vh.get("restResult");
		if (data == null) {
			data = vh.get("data");
		}
		result.setData(data);
		return result;
	}

	/**
	 * The value of a result set column for a client: number, date text "yyyy-MM-dd HH:mm:ss",
	 * date number or string; a limited-value column gives the description of its value; null as
	 * JSONObject.NULL.
	 * 
	 * @param idx 1-based column index
	 */
	public static Object getValueFromResultSet(ResultSet rs, int idx, Column col, Locale locale) throws SQLException {
		Object value;
		switch (col.getType()) {
		case Column.NUMBER:
		case Column.DATENUMBER:
			BigDecimal d = rs.getBigDecimal(idx);
			value = (d == null ? null : (d.scale() <= 0 ? (Object) d.longValue() : d));
			break;
		case Column.DATE:
			Timestamp ts = rs.getTimestamp(idx);
			value = (ts == null ? null : QueryUtils.dateTimeSecondDashFormatter.get().format(ts));
			break;
		default:
			value = rs.getString(idx);
		}
		if (value == null) {
			return JSONObject.NULL;
		}
		if (col.isValueLimited()) {
			PairTable values = col.getValues(locale);
			if (values != null) {
				String s = value.toString();
				for (int i = 0; i < values.size(); i++) {
					if (s.equals(String.valueOf(values.getKey(i)))) {
						return values.getValue(i);
					}
				}
			}
		}
		return value;
	}
}
