package com.cyrelix.nea.core.web.shell;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryResult;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.schema.TableManagerLoader;
import com.cyrelix.nea.core.security.NDSSecurityException;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.RedisLock;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the web shell commands: takes the context from the environment object of WebShell,
 * refuses a command marked {@link Shell#admin()} to users who are not administrators, then runs
 * {@link #process(String, JSONObject)}. A new instance is made for every run
 * ({@link WebShellUtils#getCommand(String)}), so the fields below belong to one run.
 */
public abstract class AbstractShellCmd implements ShellCmd {
	/**
	 * One logger per concrete class, so log lines carry the command's own class name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The user running the command
	 */
	protected UserWebImpl userWeb;
	protected QueryEngine engine;
	/**
	 * Connection of the WebShell handler
	 */
	protected Connection conn;
	protected HttpServletRequest request;

	/**
	 * Runs the command once the context is set and the admin rule checked.
	 */
	protected abstract JSONObject process(String args, JSONObject envObj) throws Exception;

	@Override
	public JSONObject execute(String args, JSONObject envObj) throws Exception {
		// opt gives null for a missing key, so userWeb, request and conn may be null. The cast
		// fails when a value has another type.
		userWeb = (UserWebImpl) envObj.opt("userweb");
		request = (HttpServletRequest) envObj.opt("request");
		conn = (Connection) envObj.opt("connection");
		engine = QueryEngine.getInstance();

		// Reads the concrete class only. Shell is not @Inherited, so a subclass without its own
		// @Shell gets no admin check.
		Shell shell = getClass().getAnnotation(Shell.class);
		// An admin command is also refused when there is no user at all.
		if (shell != null && shell.admin() && (userWeb == null || !userWeb.isAdmin())) {
			throw new NDSSecurityException("@no-permission@");
		}
		// the current table of the client, sent along with the command line
		if (!envObj.has("table")) {
			// Copied only when envObj lacks "table", so a table already given there wins.
			JSONObject jo = envObj.optJSONObject("jsonobj");
			if (jo != null && jo.has("table")) {
				envObj.put("table", jo.get("table"));
			}
		}
		// Null args become "", so process never sees null.
		return process(args == null ? "" : args, envObj);
	}

	/**
	 * The English help for a locale whose language is not Chinese, when the command has one
	 */
	@Override
	public String getHelp(Locale locale) {
		Shell shell = getClass().getAnnotation(Shell.class);
		if (shell == null) {
			return "";
		}
		// A null locale gets the Chinese help. Locale.ENGLISH gets helpEN, if set. Any Chinese
		// locale gets help.
		if (Validator.isNotNull(shell.helpEN()) && locale != null
				&& !Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
			return shell.helpEN();
		}
		return shell.help();
	}

	/**
	 * The first alias of the command
	 */
	public String getAlias() {
		Shell shell = getClass().getAnnotation(Shell.class);
		// "list, ls" gives "list", and an empty alias gives "".
		return shell == null ? null : shell.alias().split(",")[0].trim();
	}

	/**
	 * @return {code:-1, message:msg}
	 */
	protected JSONObject errorObj(String msg) {
		JSONObject jo = new JSONObject();
		jo.put("code", -1);
		jo.put("message", msg);
		return jo;
	}

	/**
	 * Id of the first record of the table whose id (when query is a number) or alternate key
	 * equals query, or, when fuzzy, whose alternate key contains query; only records within the
	 * security filter of the user for dirPerm count.
	 * 
	 * @param dirPerm directory permission needed, e.g. 1 read
	 * @param range the number of rows read at most
	 * @return -1 when none
	 */
	protected int loadFirstId(Table table, String query, boolean fuzzy, int dirPerm, int range,
			UserWebImpl userWeb) throws Exception {
		Column pk = table.getPrimaryKey();
		Column ak = table.getAlternateKey();
		Expression expr = null;
		if (ak != null) {
			String cond = fuzzy ? "like " + QueryUtils.TO_STRING("%" + query + "%") : "=" + QueryUtils.TO_STRING(query);
			expr = new Expression(new ColumnLink(new int[] { ak.getId() }), cond, null);
		}
		// A numeric query also matches the id, OR'ed with the key condition. This is skipped when
		// the alternate key is the primary key itself. Query "12" finds id 12 or key "12".
		if (Validator.isNumber(query) && (ak == null || ak.getId() != pk.getId())) {
			Expression idExpr = new Expression(new ColumnLink(new int[] { pk.getId() }),
					"=" + Tools.getInt(query, -1), null);
			expr = (expr == null ? idExpr : idExpr.combine(expr, Expression.SQL_OR));
		}
		if (expr == null) {
			// With no alternate key and a non-numeric query, nothing can match, so no query runs.
			return -1;
		}
		QueryRequestImpl req = engine.createRequest(userWeb.getSession());
		req.setMainTable(table.getId());
		req.addSelection(pk.getId());
		req.addParam(expr);
		// Limits the rows to records the user may reach with dirPerm.
		req.addParam(userWeb.getSecurityFilter(table.getName(), dirPerm));
		// Ascending id, so "first" means the lowest matching id among at most range rows.
		req.addOrderBy(new int[] { pk.getId() }, true);
		req.setRange(0, range);
		QueryResult result = engine.doQuery(req, conn);
		if (result.next()) {
			return Tools.getInt(result.getObject(1), -1);
		}
		return -1;
	}

	/**
	 * Reloads the table definitions of the user's schema from the database (all of them when args
	 * contains "force"), one reload per schema at a time as in ReloadSchema.
	 */
	protected void reload(String args, JSONObject envObj) throws Exception {
		String schema = userWeb.getDataSource();
		// One lock per schema, so reloads of different schemas do not wait for each other.
		String lockKey = "portal:tablemanager:lock$" + schema;
		RedisLock redisLock = new RedisLock();
		// Waits up to 40 s to take the lock. Redis drops it after 30 s even if the reload is still
		// running.
		String token = redisLock.lock(lockKey, 30000, 40000);
		if (token == null) {
			throw new NDSException("数据库正在被加载，请稍后再试");
		}
		try {
			// Any args containing the word, such as "force" or "-force", reload all tables.
			boolean force = args != null && args.contains("force");
			String message = new TableManagerLoader().reload(schema, TableManager.getInstance(), conn, force, true);
			logger.debug("Reloaded {}: {}", schema, message);
		} finally {
			// Released in finally, so a failed reload still frees the lock. After expiry, this
			// removes nothing another holder set.
			redisLock.unlock(lockKey, token);
		}
	}

	/**
	 * Path of the server log: DIR_NEA_ROOT/log/server.log
	 * 
	 * @return null when DIR_NEA_ROOT is not set
	 */
	protected String getServerLogPath() {
		if (Validator.isNull(ConfigValues.DIR_NEA_ROOT)) {
			return null;
		}
		// Root "/opt/nea" gives "/opt/nea/log/server.log" on Unix.
		return ConfigValues.DIR_NEA_ROOT + File.separator + "log" + File.separator + "server.log";
	}

	/**
	 * @throws NDSException with errMsg when the file does not exist
	 */
	protected void checkFile(String path, String errMsg) throws NDSException {
		// A null path counts as missing. A directory counts as existing.
		if (path == null || !new File(path).exists()) {
			throw new NDSException(errMsg);
		}
	}

	/**
	 * A table with one header row of the keys and one row per map, the values HTML-escaped
	 */
	protected String listToHtmlTable(List<Map<String, Object>> list, String... keys) {
		StringBuilder sb = new StringBuilder("<table class='shell_result_sql_table'><thead><tr>");
		for (String key : keys) {
			sb.append("<th>").append(StringUtils.escapeHTMLTags(key, false)).append("</th>");
		}
		sb.append("</tr></thead>");
		// A key that is absent from a row gives an empty cell.
		for (Map<String, Object> row : list) {
			sb.append("<tr>");
			for (String key : keys) {
				sb.append("<td>").append(toCell(row.get(key))).append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * A two-column table, one row per key: the key and its value in the map
	 */
	protected String mapToObjTable(Map<String, Object> map, String... keys) {
		// Keys that are absent from the map show an empty value.
		StringBuilder sb = new StringBuilder("<table class='shell_result_sql_object'>");
		for (String key : keys) {
			sb.append("<tr><td nowrap>").append(StringUtils.escapeHTMLTags(key, false)).append("</td><td>")
					.append(toCell(map.get(key))).append("</td></tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}

	private String toCell(Object value) {
		// Null gives an empty cell. Other values are shown through String.valueOf.
		return value == null ? "" : StringUtils.escapeHTMLTags(String.valueOf(value), true);
	}
}
