/*
 * Builds the list of report entries a user may open and turns each entry into render links that
 * carry its filters, variables and hidden parameter names. It also issues a cached signed token
 * for the report service. getListWithPermissions queries active report_list rows, drops those
 * whose view groups the user lacks, and expands filter and variable templates through Velocity and
 * execSQL lookups. One of the two buildFilters methods then fills filter values from named ad_sql
 * queries, URL-encodes the pieces and adds url and h5-url to each entry. getValuesByADSQL,
 * getColumnsArray and createStatement run a named SQL and return its data by column, and the
 * caller's VelocityContext is the state shared along the way.
 */
package com.cyrelix.nea.core.ibireport;

import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTUtil;
import cn.hutool.jwt.signers.JWTSigner;
import cn.hutool.jwt.signers.JWTSignerUtil;
import cn.lannolin.ucenter.manager.UserManager;

import com.cyrelix.nea.core.db.oracle.QDate;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.velocity.VelocityUtils;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportUtils {
	private static Logger logger = LoggerFactory.getLogger(ReportUtils.class);

	/**
	 * Also used for its length: the pattern has 12 characters, as does every date it formats, so
	 * getIBIToken can skip a fixed-width expiry stamp at the front of a stored token.
	 */
	private static final String EXP_DT_FMT = "yyyyMMddHHmm";
    public static String FILTER_TYPE_SQL = "SQL";
    public static String FILTER_TYPE_SCOPE = "SCOPE";
    public static String FILTER_TYPE_SQL_SCOPE = "SQL_SCOPE";
    public static String FILTER_TYPE_SCOPE_SQL = "SCOPE_SQL";

	/**
	 * Changes filters in place, setting "values" on the first boardParams entry whose name
	 * matches; later entries with the same name are left as they are. A null filters, blank name,
	 * null values or missing/empty boardParams returns without change.
	 */
	public static void replaceValuesByFilterName(JSONObject filters, String filterName, JSONArray values)
			throws JSONException {

		if (null == filters) {
			return;
		}

		if (Validator.isNull(filterName)) {
			return;
		}

		if (null == values) {
			return;
		}

		JSONArray boardParams = filters.optJSONArray("boardParams");
		if (null == boardParams || boardParams.length() == 0) {
			return;
		}

		JSONObject filterItem = null;
		for (int i = 0, length = boardParams.length(); i < length; i++) {
			filterItem = boardParams.getJSONObject(i);
			if (filterName.equals(filterItem.optString("name"))) {
				filterItem.put("values", values);
				break;
			}
		}
	}

	/**
	 * Uses the same boardParams scan as replaceValuesByFilterName and returns true on the first
	 * entry whose "name" equals filterName; null or blank inputs give false.
	 */
	public static boolean isExsistFilter(JSONObject filters, String filterName) throws JSONException {
		if (null == filters) {
			return false;
		}

		if (Validator.isNull(filterName)) {
			return false;
		}

		JSONArray boardParams = filters.optJSONArray("boardParams");
		if (null == boardParams || boardParams.length() == 0) {
			return false;
		}

		JSONObject filterItem = null;
		for (int i = 0, length = boardParams.length(); i < length; i++) {
			filterItem = boardParams.getJSONObject(i);
			if (filterName.equals(filterItem.optString("name"))) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Blank elements become JSONObject.NULL instead of being dropped, so the result keeps the
	 * input's length and positions; null or empty input gives an empty array.
	 */
	public static JSONArray parsArrayToJSONArray(String[] args) {

		JSONArray array = new JSONArray();
		if (null == args || args.length <= 0) {
			return array;
		}

		for (String value : args) {
			if (Validator.isNotNull(value)) {
				array.put(value);
			} else {
				array.put(JSONObject.NULL);
			}

		}

		return array;

	}

	/**
	 * Returns true as soon as one non-blank group name is also a non-blank user name. Example:
	 * user ["sales","hr"] and groups ["finance","hr"] match at the second group. userPermNames
	 * must be non-null because its length is read without a check.
	 */
	public static boolean hasPermission(JSONArray userPermNames, JSONArray groupNames) throws JSONException {
		if (null == groupNames || groupNames.length() == 0) {
			return false;
		}

		HashSet<String> userPermNameSet = new HashSet<>();
		for (int i = 0; i < userPermNames.length(); i++) {
			if (Validator.isNotNull(userPermNames.getString(i))) {
				userPermNameSet.add(userPermNames.getString(i));
			}
		}

		for (int i = 0; i < groupNames.length(); i++) {
			String groupPermName = groupNames.optString(i);
			if (Validator.isNotNull(groupPermName)) {
				if (userPermNameSet.contains(groupPermName)) {
					return true;
				}
			}
		}

		return false;
	}

	public static JSONArray getPermissions(JSONObject fairContext) throws QueryException {

		JSONArray groupNamse = new JSONArray();
		// Missing keys default to -1, so the lookup runs only when both ids are positive;
		// otherwise the empty array is returned.
		int bFairId = fairContext.optInt("fair_id", -1);
		int bFunitId = fairContext.optInt("funit_id", -1);
		if (bFairId > 0 && bFunitId > 0) {
			// Resolves the account that owns the active funit of that fair, then returns the names
			// of every group that account belongs to.
			int userId = QueryEngine.getInstance().doQueryInt(
					"select user_id from b_funit where b_fair_id =? and id=? and isactive='Y'",
					new Object[] { bFairId, bFunitId });
			groupNamse = QueryEngine.getInstance().doQueryJSONArray(
					"select groups.name from groupuser ,groups where groupuser.groupid=groups.id and groupuser.userid=?",
					new Object[] { userId });
		}
		return groupNamse;
	}

	/**
	 * Same group-name query as the fair-context overload, keyed directly by the user's id.
	 */
	public static JSONArray getPermissions(User user) throws QueryException {
		JSONArray groupNamse = QueryEngine.getInstance().doQueryJSONArray(
				"select groups.name from groupuser ,groups where groupuser.groupid=groups.id and groupuser.userid=?",
				new Object[] { user.getId() });
		return groupNamse;
	}

	/**
	 * Non-admins with no permission names get an empty list without any query. Each optional key
	 * in jo (subsystem, reportId, device, language) adds one bound condition. Every surviving row
	 * is then checked against its view groups, given showExport, and has its name translated and
	 * its filters and variables expanded. velocityContext is changed: defaults are added and
	 * report_list_id is set per row.
	 */
	public static JSONArray getListWithPermissions(JSONObject jo, User user, JSONArray permNames,
			VelocityContext velocityContext) throws Exception {

		if (!user.isAdmin() && (null == permNames || permNames.length() == 0)) {
			return new JSONArray();
		}

		StringWriter output = null;
		// NVL makes a row with no exports column fall back to its view groups, so viewers can
		// export unless a separate export list is set.
		StringBuilder sb = new StringBuilder(
				"select id, name, board_id , shareid , filters,variables variablesstr, showparam, groups , NVL(exports,groups) exports, orderno,comments from report_list where isactive='Y' ");
		ArrayList<Object> sqlParams = new ArrayList<>();

		String subsystem = jo.optString("subsystem");
		if (Validator.isNotNull(subsystem)) {
			sb.append(" and subsystem= ? ");
			sqlParams.add(subsystem);
		}
		int id = jo.optInt("reportId", 0);
		if (id > 0) {
			sb.append(" and id = ? ");
			sqlParams.add(id);
		}
		String device = jo.optString("device", "");
		if (Validator.isNotNull(device)) {
			// Rows with no device set are kept for every device.
			sb.append(" and (device= ? or device is null or device ='')");
			sqlParams.add(device);
		}
		String language = jo.optString("language");
		if (Validator.isNotNull(language)) {
			// Both sides are upper-cased, so language matching ignores case.
			sb.append(" and upper(language)= ? ");
			sqlParams.add(language.toUpperCase());
		}

		sb.append(" order by orderno");

		JSONArray list = QueryEngine.getInstance().doQueryObjectArray(sb.toString(), sqlParams.toArray());

		JSONObject item = null;
		String groupsStr = null;
		String[] groups = null;
		String exportsStr = null;
		String[] exports = null;

		if (null == list) {
			list = new JSONArray();
		}

		// The template and context defaults are prepared once before the loop and reused for every
		// row.
		JSONObject variableTemplate = getVariablesTemplate();
		checkAndInitBasicParams(velocityContext);

		// Maps SQL text to its result for this call only. Rows sharing an execSQL expression run
		// it once, and a failed query is cached as "1=2" too.
		HashMap<String, String> cache = new HashMap<>();
		// Walks backwards so list.remove(i) only shifts entries that have already been visited.
		for (int i = list.length() - 1; i >= 0; i--) {

			item = list.getJSONObject(i);

			int reportListId = item.getInt("id");
			// Lets filter and variable templates refer to the row being expanded; it is
			// overwritten on each iteration.
			velocityContext.put("report_list_id", reportListId);
			groupsStr = item.optString("groups");
			if (Validator.isNull(groupsStr)) {
				groupsStr = "";
			}
			// An empty string splits into one empty element, which hasPermission skips, so a row
			// with no groups is visible only to admins.
			groups = groupsStr.split(",");

			exportsStr = item.optString("exports");
			if (Validator.isNull(exportsStr)) {
				exportsStr = "";
			}
			exports = exportsStr.split(",");

			JSONArray viewGroupNames = parsArrayToJSONArray(groups);
			JSONArray exportGroupNames = parsArrayToJSONArray(exports);

			boolean hasViewPerm = false;
			boolean hasExportPerm = false;

			if (user.isAdmin()) {
				hasViewPerm = true;
				hasExportPerm = true;
			} else {
				hasViewPerm = hasPermission(permNames, viewGroupNames);
				hasExportPerm = hasPermission(permNames, exportGroupNames);
			}
			// 根据role与group过滤，有配置权限的才可以进行查询和导出
			item.put("showExport", hasExportPerm);
			// showExport is written before removal, but removed rows leave the result anyway.
			if (!hasViewPerm) {
				list.remove(i);
				continue;
			}

			item.put("name", MessagesHolder.getInstance().translateMessage(item.optString("name"), user.getLocale()));

			String filters = item.optString("filters", "");
			// The filters text is treated as a Velocity template and rendered against the shared
			// context before being stored back as a string.
			if (Validator.isNotNull(filters)) {
				output = new StringWriter();
				Velocity.evaluate(velocityContext, output, VelocityUtils.class.getName(), filters);
				filters = output.toString();
				item.put("filters", filters);
			}

			String variables = item.optString("variablesstr", "");
			if (Validator.isNotNull(variables)) {

				// Plain text substitution that runs before Velocity: every occurrence of a
				// template key inside the variables text is replaced by that key's value, so
				// inserted fragments are rendered in the next step.
				if (variableTemplate.length() > 0) {
					Iterator<String> keyIter = variableTemplate.keys();
					while (keyIter.hasNext()) {
						String templateKey = keyIter.next();
						if (variables.contains(templateKey)) {
							String template = variableTemplate.getString(templateKey);
							variables = variables.replace(templateKey, template);
						}
					}
				}

				output = new StringWriter();
				Velocity.evaluate(velocityContext, output, VelocityUtils.class.getName(), variables);
				variables = output.toString();

				// The rendered text must be a JSON object; otherwise a JSONException leaves the
				// method.
				JSONObject variablesObj = new JSONObject(variables);

				Iterator<String> keyIter = variablesObj.keys();
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					String value = variablesObj.optString(key, "");
					if (Validator.isNotNull(value)) {

						// Only values that begin exactly with "execSQL(" qualify, since the check
						// runs before trim. Example: "execSQL(select 1 from dual)" loses the
						// prefix and then its last character, leaving "select 1 from dual".
						if (value.startsWith("execSQL(")) {
							value = value.trim();
							value = value.replace("execSQL(", "");
							String sql = value.substring(0, value.length() - 1);
							String sqlValue = cache.get(sql);
							// A cached blank or null result is treated as a miss, so that SQL runs
							// again.
							if (Validator.isNull(sqlValue)) {

								logger.info("--- sql :{}", sql);
								try {
									sqlValue = QueryEngine.getInstance().doQueryString(sql, null);
									cache.put(sql, sqlValue);
									logger.debug("--- value :{}", sqlValue);
									variablesObj.put(key, sqlValue);
								} catch (Exception exception) {
									// On any failure the variable gets "1=2", and the error is
									// logged with the SQL text.
									sqlValue = "1=2";
									cache.put(sql, sqlValue);
									logger.error("---  error exec for sql {} and default value is 1=2", sql);
								}

							}
							// Stores the cached or freshly fetched value; values not starting with
							// execSQL keep their rendered text.
							variablesObj.put(key, sqlValue);
						}
					}
				}

				// Written back as a string, which the buildFilters methods parse again into a
				// "variables" object.
				variables = variablesObj.toString();
				item.put("variablesstr", variables);
			}

		}

		return list;
	}

	/**
	 * Reads the ad_sql row with the fixed template name; a blank or missing value gives an empty
	 * object, which makes the substitution step a no-op.
	 */
	public static JSONObject getVariablesTemplate() throws JSONException, QueryException, SQLException {
		JSONObject template = new JSONObject();
		String templateStr = QueryEngine.getInstance().doQueryString("select value from ad_sql where name =?",
				new Object[] { "fair.report.variables.template" });
		if (Validator.isNotNull(templateStr)) {
			template = new JSONObject(templateStr);
		}
		return template;
	}

	/**
	 * Puts -1 only for keys the caller has not set, so templates that use uid, fair_id or funit_id
	 * still get a value.
	 */
	public static void checkAndInitBasicParams(VelocityContext vc) {
		if (!vc.containsKey("uid")) {
			vc.put("uid", -1);
		}

		if (!vc.containsKey("fair_id")) {
			vc.put("fair_id", -1);
		}

		if (!vc.containsKey("funit_id")) {
			vc.put("funit_id", -1);
		}
	}

	/**
	 * Expects entries from getListWithPermissions, because it reads id, filters, variablesstr,
	 * showparam, shareid and showExport. For each filter in boardParams whose report_filters row
	 * names exactly one active ad_sql by default_sqlname, the filter values become the first
	 * column of that query's result. It then adds parsed filters, variables, encoded forms, hidden
	 * names and both URLs to the entry.
	 */
	public static void buildFiltersWithDefaultSQL(JSONArray list, VelocityContext velocityContext, Connection conn)
			throws Exception {

		if (null == list || list.length() == 0) {
			return;
		}

		JSONObject item = null;
		for (int i = 0; i < list.length(); i++) {

			item = list.getJSONObject(i);

			int id = item.getInt("id");

			String filtersStr = item.optString("filters", "");
			JSONObject filters = null;
			JSONArray hiddenpnames = new JSONArray();
			if (Validator.isNotNull(filtersStr)) {
				filters = new JSONObject(filtersStr);

				JSONArray filterObjs = QueryEngine.getInstance().doQueryObjectArray(
						"select id,filter_name,ishidden,default_sqlname from report_filters where REPORT_LIST_ID = ? and isactive='Y'",
						new Object[] { id });

				for (int j = 0; j < filterObjs.length(); j++) {
					JSONObject filterObj = filterObjs.getJSONObject(j);
					String filterName = filterObj.getString("filter_name");
					boolean isExist = isExsistFilter(filters, filterName);
					if (isExist) {
						String defaultSQLName = filterObj.optString("default_sqlname");
						if (Validator.isNotNull(defaultSQLName)) {
							int cnt = QueryEngine.getInstance()
									.doQueryInt("select count(1) from ad_sql where name=? and isactive='Y'",
											new Object[] { defaultSQLName });
							// Exactly one active row is required; zero or duplicate names leave
							// the filter's values unchanged.
							if (cnt == 1) {
								JSONArray values = getValuesByADSQL(defaultSQLName, velocityContext, conn);
								replaceValuesByFilterName(filters, filterName, values);
							}

						}

					}

					// Hidden names are collected for every active filter row, including filters
					// absent from boardParams.
					String isHidden = filterObj.optString("ishidden", "N");

					if ("Y".equals(isHidden)) {
						hiddenpnames.put(filterName);
					}

				}

				item.put("filtersObj", filters);

			} else {
				// Entries without filters get an empty object, so encoding and URL building still
				// produce a "{}" filters value.
				filters = new JSONObject();
				item.put("filtersObj", filters);
			}

			// Serialized after all replacements, so the URLs carry the filled-in values.
			String filterStr2 = filters.toString();
			// "filters" changes type here, from the rendered string to the parsed object.
			item.put("filters", filters);
			item.put("encodeFilters", encodeParam(filterStr2));

			// NOTE: variables
			String variablesStr = item.optString("variablesstr", "");
			if (Validator.isNotNull(variablesStr)) {
				item.put("variables", new JSONObject(variablesStr));
			} else {
				item.put("variables", new JSONObject());
			}
			item.put("encondeVariables", encodeParam(item.getJSONObject("variables").toString()));

			String shareid = item.optString("shareid");

			String showParamStr = item.optString("showparam", "0");
			int showParam = 0;
			// Only "Y" or "1" enable parameters; any other value, including the default "0", gives
			// 0. The result is stored under both key spellings.
			if ("Y".equals(showParamStr) || "1".equals(showParamStr)) {
				showParam = 1;
			}

			item.put("showparam", showParam);
			item.put("showParam", showParam);
			item.put("hiddenpnames", hiddenpnames);
			item.put("encodeHiddenPNames", encodeParam(hiddenpnames.toString()));

			// Both links use the same parameters and differ only in the configured base address.
			String url = buildUrl(getShareBaseURL(), shareid, item.getInt("showParam"), filterStr2,
					item.getJSONObject("variables"), hiddenpnames, item.getBoolean("showExport"));
			String h5url = buildUrl(getH5ShareBaseURL(), shareid, item.getInt("showParam"), filterStr2,
					item.getJSONObject("variables"), hiddenpnames, item.getBoolean("showExport"));

			item.put("url", url);
			item.put("h5-url", h5url);

		}

	}

	/**
	 * Works like buildFiltersWithDefaultSQL, but a filter gets values only when its row has both a
	 * scope_key and a scope_sqlname that matches exactly one ad_sql row, whatever its isactive
	 * flag. Hidden names are collected only for filters present in boardParams.
	 */
	public static void buildFiltersWithScopeParams(JSONArray list, VelocityContext velocityContext, Connection conn)
			throws Exception {

		if (null == list || list.length() == 0) {
			return;
		}

		JSONObject item = null;

		for (int i = 0; i < list.length(); i++) {

			item = list.getJSONObject(i);

			int id = item.getInt("id");

			String filtersStr = item.optString("filters", "");
			JSONObject filters = null;
			JSONArray hiddenpnames = new JSONArray();
			if (Validator.isNotNull(filtersStr)) {
				filters = new JSONObject(filtersStr);

				JSONArray filterObjs = QueryEngine.getInstance().doQueryObjectArray(
						"select id, filter_name, ishidden, scope_key, scope_sqlname from report_filters where REPORT_LIST_ID = ? and isactive='Y'",
						new Object[] { id });

				for (int j = 0; j < filterObjs.length(); j++) {
					JSONObject filterObj = filterObjs.getJSONObject(j);
					String filterName = filterObj.getString("filter_name");

					boolean isExist = isExsistFilter(filters, filterName);
					if (isExist) {
						String scopeKey = filterObj.optString("scope_key");
						if (Validator.isNotNull(scopeKey)) {

							String scopeSQLName = filterObj.optString("scope_sqlname");
							if (Validator.isNotNull(scopeSQLName)) { // NOTE: 如果配置了SQLNAME，则通过SQL定义的参数来生成
								JSONArray ls = QueryEngine.getInstance().doQueryObjectArray(
										"select value, params from ad_sql where name=?", new Object[] { scopeSQLName });
								// Zero or several rows with that name skip the replacement; the
								// selected columns are used only for the count.
								if (null != ls && ls.length() == 1) {
									JSONArray values = getValuesByADSQL(scopeSQLName, velocityContext, conn);
									replaceValuesByFilterName(filters, filterName, values);
								}

							}

						}

						String isHidden = filterObj.optString("ishidden", "N");

						if ("Y".equals(isHidden)) {
							hiddenpnames.put(filterName);
						}

					}

				}

				item.put("filtersObj", filters);

			} else {
				filters = new JSONObject();
				item.put("filtersObj", filters);
			}

			String filterStr2 = filters.toString();
			item.put("filters", filters);
			item.put("encodeFilters", encodeParam(filterStr2));

			// NOTE: variables
			String variablesStr = item.optString("variablesstr", "");
			if (Validator.isNotNull(variablesStr)) {
				item.put("variables", new JSONObject(variablesStr));
			} else {
				item.put("variables", new JSONObject());
			}
			item.put("encondeVariables", encodeParam(item.getJSONObject("variables").toString()));

			String shareid = item.optString("shareid");

			String showParamStr = item.optString("showparam", "0");
			int showParam = 0;
			if ("Y".equals(showParamStr) || "1".equals(showParamStr)) {
				showParam = 1;
			}

			item.put("showparam", showParam);
			item.put("showParam", showParam);
			item.put("hiddenpnames", hiddenpnames);
			item.put("encodeHiddenPNames", encodeParam(hiddenpnames.toString()));

			String url = buildUrl(getShareBaseURL(), shareid, item.getInt("showParam"), filterStr2,
					item.getJSONObject("variables"), hiddenpnames, item.getBoolean("showExport"));
			String h5url = buildUrl(getH5ShareBaseURL(), shareid, item.getInt("showParam"), filterStr2,
					item.getJSONObject("variables"), hiddenpnames, item.getBoolean("showExport"));

			item.put("url", url);
			item.put("h5-url", h5url);

		}

	}

	/**
	 * Each of these getters reads one config key and returns a built-in default when the key is
	 * unset.
	 */
	public static String getBaseURL() {
		return ConfigValues.get("fair.report.baseurl", "http://192.168.100.18:8090");
	}

	public static String getShareBaseURL() {
		return ConfigValues.get("fair.report.share.baseurl", "http://192.168.100.18:8090//render.html");
	}

	public static String getH5ShareBaseURL() {
		return ConfigValues.get("fair.report.share.h5.baseurl", "http://192.168.100.18:8090//ibi-h5/render.html");
	}

	public static String getRenderLiteBaseURL() {
		return ConfigValues.get("fair.report.renderlite.baseurl", "http://192.168.100.18:8090/render-lite.html");
	}

	public static String getAdminName() {
		return ConfigValues.get("fair.report.username", "admin");
	}

	@Deprecated
	public static String getAdminPassword() {
		return ConfigValues.get("fair.report.password", "PASSWORD_PLACEHOLDER");
	}

	private static String getSubject() {
		return ConfigValues.get("fair.report.jwt.subject", "ibi");
	}

	/**
	 * 令牌过期时间(HOUR)
	 */
	private static int getExpire() {
		// The configured value is in hours and is turned into milliseconds: the default 24 gives
		// 24*60*60*1000 = 86,400,000.
		return ConfigValues.get("fair.report.jwt.expire", 24) * 60 * 60 * 1000;
	}

	/**
	 * 令牌密钥
	 */
	private static String getSecret() {
		// getIBIToken Base64-decodes this value to get the HS256 signing key.
		return ConfigValues.get("fair.report.jwt.secret", "JWT_SECRET_PLACEHOLDER");
	}

	private static String getTokenPrefix() {
		return ConfigValues.get("fair.report.jwt.prefix", "ibi");
	}

	public static String getCommand() {
		return ConfigValues.get("fair.report.command", "null");
	}

	public static String getCmd() {
		return ConfigValues.get("fair.report.cmd", "null");
	}

	/**
	 * Reuses the token stored under "ibi-token" in the current login info when its signature
	 * verifies and it is not due for refresh. Otherwise it looks up the configured admin account
	 * among enabled dashboard_user rows on the "main" connection, signs a new token and stores it
	 * back. If no enabled row exists it throws NDSException carrying the login name.
	 */
	public static String getIBIToken() throws NDSException {

		String ibiTokenKey = "ibi-token";
		String token = UserManager.getUserLoginInfo().getAttribute(ibiTokenKey);

		JWTSigner jwtSigner = JWTSignerUtil.hs256(decode(getSecret()));
		if (Validator.isNotNull(token)) {
			// Tokens are laid out as expiry stamp + prefix + JWT, so the JWT starts after both.
			// With the default prefix "ibi", 12 + 3 = 15 characters are skipped.
			String jwtToken = token.substring(getTokenPrefix().length() + EXP_DT_FMT.length());
			JWT jwt = JWTUtil.parseToken(jwtToken);
			// The exp claim holds seconds since the epoch, which is the unit needFlush compares
			// against.
			long expireTime = Long.parseLong(String.valueOf(jwt.getPayload("exp")));

			if (JWTUtil.verify(jwtToken, jwtSigner) && !needFlush(expireTime)) {
				return token;
			}
		}

		String loginName = getAdminName();
		JSONObject userObj = QueryEngine.getInstance().doQueryObject(
				"select user_id,login_name from dashboard_user where login_name = ? and enabled = ?",
				new Object[] { loginName, 1 }, QueryEngine.getInstance().getConnection("main"));

		if (null == userObj) {
			throw new NDSException("IBI用户不可用，请联系管理员!(" + loginName + ")");
		}

		token = geneJsonWebToken(userObj.getInt("user_id"), userObj.getString("login_name"), jwtSigner);

		UserManager.getUserLoginInfo().putAttribute(ibiTokenKey, token);

		return token;
	}

	/**
	 * Signs a JWT carrying the subject, userId (as a string), userName, isShareUser=true, issue
	 * time and expiry. The result is put behind the formatted expiry and the prefix; that stamp is
	 * never parsed back, since getIBIToken reads the exp claim.
	 */
	private static String geneJsonWebToken(int userId, String userName, JWTSigner jwtSigner) {

		Date date = new Date();
		Date expiration = new Date(System.currentTimeMillis() + getExpire());
		String jetToken = JWT.create().setSubject(getSubject()).setPayload("userId", String.valueOf(userId))
				.setPayload("userName", userName).setPayload("isShareUser", true).setIssuedAt(date)
				.setExpiresAt(expiration).setSigner(jwtSigner).sign();

		String expStr = new SimpleDateFormat(EXP_DT_FMT).format(expiration);
		String token = expStr + getTokenPrefix() + jetToken;

		return token;

	}

	/**
	 * Returns true when the token has expired or has less than a fifth of its configured lifetime
	 * left. Example: a 24-hour lifetime gives 86,400,000/1000/5 = 17,280 seconds (4.8 hours), so a
	 * token with 4 hours left is refreshed.
	 */
	private static boolean needFlush(long jwtExpireTime) {

		// Converts the current time to epoch seconds to match the exp claim.
		int currentTime = (int) (System.currentTimeMillis() / 1000);
		long dur = jwtExpireTime - currentTime;
		if (dur <= 0) {
			return true;
		}

		// NOTE: 提前5 * 20% 时间更新
		int delayTime = (getExpire() / 1000 / 5);
		if (dur <= delayTime) {
			return true;
		}

		return false;

	}

	private static String encode(byte[] data) {
		return DatatypeConverter.printBase64Binary(data);
	}

	private static byte[] decode(String encoded) {
		return DatatypeConverter.parseBase64Binary(encoded);
	}

	/**
	 * Blank input gives an empty string; anything else is form-encoded as UTF-8, so spaces become
	 * '+'.
	 */
	private static String encodeParam(String param) throws UnsupportedEncodingException {
		String encodeStr = "";
		if (Validator.isNotNull(param)) {
			encodeStr = URLEncoder.encode(param, "utf-8");
		}
		return encodeStr;
	}

	/**
	 * Copies every scopeParams entry into the context, overwriting keys already there; null or
	 * empty input changes nothing.
	 */
	public static void extendVelocityContext(VelocityContext velocityContext, JSONObject scopeParams)
			throws JSONException {
		if (null != scopeParams && scopeParams.length() > 0) {
			Iterator<String> keys = scopeParams.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = scopeParams.get(key);
				velocityContext.put(key, value);
			}
		}
	}

	/**
	 * shareid is appended as is, while filters, variable values and hidden names are URL-encoded.
	 * A variable becomes its own query parameter only when its value is non-blank and neither key
	 * nor value contains '$'. Example: {"org":"12","x":"$foo"} adds only "&org=12". hiddenPNames
	 * and showExport are always present, and a null hidden list is sent as "[]".
	 */
	public static String buildUrl(String baseUrl, String shareid, int showparam, String filterStr, JSONObject variables,
			JSONArray hiddenpnames, boolean showExport) throws UnsupportedEncodingException, JSONException {

		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl).append("?shareid=").append(shareid);

		if (Validator.isNotNull(filterStr)) {
			String encodeFilter = URLEncoder.encode(filterStr, "utf-8");
			sb.append("&filters=").append(encodeFilter);
		}

		if (null != variables && variables.length() > 0) {

			JSONArray names = variables.names();
			for (int i = 0; i < names.length(); i++) {
				String key = names.getString(i);
				String value = variables.getString(key);
				if (key.trim().indexOf("$") < 0 && Validator.isNotNull(value) && value.trim().indexOf("$") < 0) {
					sb.append("&").append(key).append("=").append(URLEncoder.encode(value, "utf-8"));
				}
			}

		}

		if (null == hiddenpnames) {
			hiddenpnames = new JSONArray();
		}

		String hiddenpnamesStr = hiddenpnames.toString();
		String encodeHiddenpnames = URLEncoder.encode(hiddenpnamesStr, "utf-8");
		sb.append("&showParam=").append(showparam).append("&hiddenPNames=").append(encodeHiddenpnames);
		sb.append("&showExport=" + showExport);

		return sb.toString();
	}

	/**
	 * Resolves the named ad_sql against the context through QueryUtils.parseADSQL, reads every row
	 * and returns only the first column's values.
	 */
	public static JSONArray getValuesByADSQL(String sqlName, VelocityContext velocityContext, Connection conn)
			throws Exception {
		QueryUtils.SQLWithParams sqlWithParams = QueryUtils.parseADSQL(sqlName, velocityContext, conn);
		JSONArray data = getColumnsArray(sqlWithParams.getSQL(), sqlWithParams.getParams(), conn, 0, -1);
		JSONArray values = data.getJSONArray(0);
		return values;
	}

	/**
	 * Returns data by column: one array per column, holding that column's values in row order.
	 * Example: rows (1,'a') and (2,'b') give [[1,2],["a","b"]]. A range above 0 caps the rows
	 * read; 0 or less reads them all. Any failure is logged with its parameters and rethrown as
	 * QueryException. The statement is closed here, but the connection stays with the caller.
	 */
	public static JSONArray getColumnsArray(String preparedSQL, Object[] params, Connection conn, int startIdx,
			int range) throws SQLException, QueryException, JSONException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		JSONArray res = new JSONArray();
		try {
			int logDuration = 10;
			long startTime = System.currentTimeMillis();

			stmt = createStatement(preparedSQL, params, conn);
			rs = stmt.executeQuery();
			// absolute(startIdx) puts the cursor on that row, so the first next() reads row
			// startIdx+1 and the first startIdx rows are skipped. This needs the scrollable
			// statement that createStatement makes.
			if (startIdx > 0) {
				rs.absolute(startIdx);
			} else {
				rs.beforeFirst();
			}
			ResultSetMetaData meta = rs.getMetaData();
			int colCount = meta.getColumnCount();
			for (int i = 0; i < colCount; i++) {
				res.put(new JSONArray());
			}
			int rowCount = 0;
			JSONArray colmunData = null;
			while (rs.next()) {
				for (int i = 1; i <= colCount; i++) {
					Object objValue = rs.getObject(i);

					colmunData = res.getJSONArray(i - 1);

					// wasNull is checked after getObject, so SQL NULLs become JSON null and never
					// reach convertClobOrDate.
					if (rs.wasNull()) {
						colmunData.put(JSONObject.NULL);
					} else {
						colmunData.put(convertClobOrDate(objValue));
					}
				}
				rowCount++;
				if (range > 0 && rowCount == range) {
					break;
				}

			}
			double duration = (System.currentTimeMillis() - startTime) / 1000D;

			StringBuilder pa = new StringBuilder("[");
			if (params != null && params.length > 0) {
				pa.append(params[0]);
				for (int k = 1; k < params.length; k++) {
					pa.append(",").append(params[k]);
				}
			}
			pa.append("]");
			// Queries slower than logDuration seconds are logged at info level, the rest at debug.
			if (duration > logDuration) {
				logger.info("(" + duration + " s, cnt " + rowCount + ") " + preparedSQL + pa);
			} else {
				logger.debug("(" + duration + " s, cnt " + rowCount + ") " + preparedSQL + pa);
			}

		} catch (Exception e) {

			StringBuilder pa = new StringBuilder("[");
			if (params != null && params.length > 0) {
				pa.append(params[0]);
				for (int k = 1; k < params.length; k++) {
					pa.append(",").append(params[k]);
				}
			}
			pa.append("]");
			logger.error("Error doing query:" + preparedSQL + pa + ":" + e);
			throw new QueryException("Error doing query:" + preparedSQL, e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException exp) {
				throw exp;
			}
		}

		return res;
	}

	/**
	 * Prepares a scroll-insensitive, read-only statement and binds each parameter by its runtime
	 * type. A Class object binds a typed SQL NULL, JSONObject.NULL binds a VARCHAR NULL, and any
	 * other type throws QueryException. The caller must close the returned statement.
	 */
	public static PreparedStatement createStatement(String preparedSQL, Object[] params, Connection conn)
			throws SQLException, QueryException {

		PreparedStatement stmt = conn.prepareStatement(preparedSQL, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				Object param = params[i];
				if (params == null) {
					throw new QueryException("Intenal Error: unsupport null as parameter");
				}
				if (param instanceof String) {
					stmt.setString(i + 1, (String) param);
				} else if (param instanceof Integer) {
					stmt.setInt(i + 1, ((Integer) param).intValue());
				} else if (param instanceof Long) {
					stmt.setLong(i + 1, ((Long) param).longValue());
				} else if (param instanceof Float) {
					stmt.setFloat(i + 1, ((Float) param).floatValue());
				} else if (param instanceof Double) {
					stmt.setDouble(i + 1, ((Double) param).doubleValue());
				} else if (param instanceof Date) {
					stmt.setTimestamp(i + 1, new Timestamp(((Date) param).getTime()));
				} else if (param instanceof Class) {
					if (param.equals(String.class)) {
						stmt.setNull(i + 1, java.sql.Types.VARCHAR);
					} else if (param.equals(Integer.class)) {
						stmt.setNull(i + 1, java.sql.Types.INTEGER);
					} else if (param.equals(Long.class)) {
						stmt.setNull(i + 1, java.sql.Types.BIGINT);
					} else if (param.equals(Float.class)) {
						stmt.setNull(i + 1, java.sql.Types.FLOAT);
					} else if (param.equals(Double.class)) {
						stmt.setNull(i + 1, java.sql.Types.DOUBLE);
					} else if (param.equals(Date.class)) {
						stmt.setNull(i + 1, java.sql.Types.TIMESTAMP);
					} else if (param.equals(StringBuilder.class)) {
						stmt.setNull(i + 1, java.sql.Types.CLOB);
					} else if (param.equals(Clob.class)) {
						stmt.setNull(i + 1, java.sql.Types.CLOB);
					} else {
						throw new QueryException("Intenal Error: unsupported type:" + param);
					}
				}

				else if (JSONObject.NULL.equals(param)) {
					stmt.setNull(i + 1, java.sql.Types.VARCHAR);
				} else {
					throw new QueryException(
							"Intenal Error: unsupported type:" + param.getClass() + ",value=" + param);
				}
			}
		}
		return stmt;
	}

	/**
	 * A Clob becomes its full text, any java.util.Date (JDBC date and timestamp types included)
	 * becomes a QDate with the same milliseconds, and every other value is returned unchanged.
	 */
	public static Object convertClobOrDate(Object obj) throws SQLException {
		if (obj instanceof Clob) {
			// convert clob to string
			obj = ((Clob) obj).getSubString(1, (int) ((Clob) obj).length());
		} else if (obj instanceof Date) {
			obj = new QDate(((Date) obj).getTime());
		}
		return obj;

	}

	/**
	 * Walks up the parent chain from directFolderId, adding each ancestor found in allFolderMap,
	 * and stops at the first parent not in the map; the start id itself is not added. Example:
	 * 3→2, 2→1 and 1→0, with 0 absent, adds 2 and 1.
	 */
	public static void getUsedFolderIds(String directFolderId, HashSet<String> usedFolderIdSet,
			HashMap<String, JSONObject> allFolderMap) {

		JSONObject currentFolderObj = allFolderMap.get(directFolderId);
		if (null == currentFolderObj) {
			return;
		}

		String pFolderId = currentFolderObj.getString("parent_id");
		if (null == allFolderMap.get(pFolderId)) {
			return;
		}

		usedFolderIdSet.add(pFolderId);
		getUsedFolderIds(pFolderId, usedFolderIdSet, allFolderMap);

	}

	/**
	 * Appends every folder whose parent_id equals parentFolderId to that parent's "folders" array,
	 * then recurses into each child, so the nested tree is built by reference inside the map's own
	 * objects. The parent must be in the map with a "folders" array, sibling order follows HashMap
	 * iteration, and a second call on the same map appends duplicates.
	 */
	public static void buildFolders(String parentFolderId, HashMap<String, JSONObject> allFoldersMap) {

		HashSet<String> childFolderIds = new HashSet<>();
		for (Map.Entry<String, JSONObject> entry : allFoldersMap.entrySet()) {
			String currentFolderId = entry.getKey();
			JSONObject json = entry.getValue();
			String parentId = json.getString("parent_id");
			if (parentFolderId.equals(parentId)) { // 是子文件夹
				JSONArray folders = allFoldersMap.get(parentFolderId).getJSONArray("folders");
				folders.put(json);
				childFolderIds.add(currentFolderId);
			}
		}

		if (!childFolderIds.isEmpty()) {
			for (String childFolderId : childFolderIds) {
				buildFolders(childFolderId, allFoldersMap);
			}
		}

	}

}
