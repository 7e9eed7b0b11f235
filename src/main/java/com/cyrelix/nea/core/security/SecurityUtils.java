/*
 * Loads users from USERS, authenticates logins and works out what a user may see through group
 * permissions on security directories. authenticate checks activity, the lockout state, the salted
 * password hash and, when the column exists, a USB key, counting failures through onFailedLogin.
 * getPermission ORs the permission bits of the user's groups, and getSecurityFilter builds an SQL
 * restriction from the group filters. Administrators short-circuit both permission paths. Login
 * cookies are named per server port and the password cookie is written only when remembering
 * succeeds.
 */
package com.cyrelix.nea.core.security;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.auth.AuthException;
import com.cyrelix.nea.core.security.auth.LoginMaxFailures;
import com.cyrelix.nea.core.security.auth.MacAddrAuthenticator;
import com.cyrelix.nea.core.security.pwd.PwdEncryptor;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.CookieKeys;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.EncryptUtils;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import cn.hutool.core.util.BooleanUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户、认证与权限：
 * 用户表 USERS，用户组 GROUPS/GROUPUSER，权限 GROUPPERM（groupid, directoryid, permission, sqlfilter, filterdesc），
 * 安全目录 DIRECTORY（id, name）。表的安全目录是 Table.getSecurityDirectory()
 */
public class SecurityUtils {
	private static Logger logger = LoggerFactory.getLogger(SecurityUtils.class);

	/**
	 * every permission bit, what an administrator has
	 */
	public static final int ALL_PERMISSIONS = 0xFF;

	/**
	 * Ends in "where " so getUser can append either "id=?" or "name=?" and share the column list
	 * and row mapping.
	 */
	private static final String USER_SQL = "select id, name, truename, email, language, isadmin, isactive, ad_client_id, ad_org_id, sgrade from users where ";

	/**
	 * Returns one permission value per group of the user that has a groupperm row on the named
	 * directory.
	 */
	private static final String PERM_SQL = "select p.permission from groupperm p, groupuser gu, directory d "
			+ "where d.name=? and p.directoryid=d.id and p.groupid=gu.groupid and gu.userid=?";

	private static final String FILTER_SQL = "select p.permission, p.sqlfilter, p.filterdesc from groupperm p, groupuser gu, directory d "
			+ "where d.name=? and p.directoryid=d.id and p.groupid=gu.groupid and gu.userid=?";

	/**
	 * Fallback texts of the auth fail types, used by parseAuthCode when no translated message
	 * exists.
	 */
	private static final Map<Integer, String> AUTH_MESSAGES = new HashMap<>();
	static {
		AUTH_MESSAGES.put(-1, "Invalid login request");
		AUTH_MESSAGES.put(1, "Invalid user name or password");
		AUTH_MESSAGES.put(2, "User is not active");
		AUTH_MESSAGES.put(3, "User is locked for too many failed logins, try later");
		AUTH_MESSAGES.put(8, "Please input user name and password");
		AUTH_MESSAGES.put(9, "Invalid verify code");
		AUTH_MESSAGES.put(12, "Please enable cookies of the browser");
		AUTH_MESSAGES.put(13, "Please insert the USB key");
		AUTH_MESSAGES.put(14, "The USB key does not match the user");
	}

	/**
	 * @return null when not found
	 */
	public static User getUser(int userId) {
		return loadUser(USER_SQL + "id=?", userId);
	}

	/**
	 * @return null when not found
	 */
	public static User getUser(String name) {
		// An empty name returns null at once, without a query.
		if (Validator.isNull(name)) {
			return null;
		}
		return loadUser(USER_SQL + "name=?", name);
	}

	private static User loadUser(String sql, Object param) {
		JSONObject row;
		try {
			row = QueryEngine.getInstance().doQueryObject(sql, new Object[] { param });
		} catch (Exception e) {
			// A database error is thrown as QueryException, so null only ever means the user does
			// not exist.
			throw new QueryException("Fail to load user " + param + ": " + e.getMessage(), e);
		}
		if (row == null) {
			return null;
		}
		User user = new User();
		user.setId(row.getInt("id"));
		user.setName(row.optString("name", null));
		user.setDescription(row.optString("truename", null));
		user.setEmail(row.optString("email", null));
		user.setLanguage(row.optString("language", null));
		// A missing isadmin reads as "0" (not administrator); a missing isactive reads as "Y", so
		// the user counts as active.
		user.setAdmin(BooleanUtil.toBoolean(row.optString("isadmin", "0")));
		user.setActive(Tools.getYesNo(row.optString("isactive", "Y"), true));
		user.setClientId(row.optInt("ad_client_id", 0));
		user.setOrgId(row.optInt("ad_org_id", 0));
		user.setSecurityGrade(row.optInt("sgrade", 0));
		return user;
	}

	/**
	 * Checks the password (users.passwordhash of users.pwdrand + password), the lock of too many failed
	 * logins and the USB key when users has a column usbkey.
	 * 
	 * @return 0 when passed, and the User is put in headerMap as "user"
	 * @throws AuthException with the fail type when failed
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int authenticate(String userName, String password, Map headerMap, Map parameterMap) throws AuthException {
		User user = getUser(userName);
		// The guest account is refused as if the name or password were wrong.
		if (user == null || user.isGuest()) {
			throw new AuthException(1);
		}
		if (!user.isActive()) {
			throw new AuthException(2);
		}
		// The lockout check runs before the password, so a locked user is refused even with the
		// right password and the failure counter is not raised further.
		if (UserManager.getInstance().isInactiveUser(user.getName())) {
			throw new AuthException(3);
		}
		QueryEngine engine = QueryEngine.getInstance();
		boolean passed = false;
		try {
			JSONObject row = engine.doQueryObject("select passwordhash, pwdrand from users where id=?", new Object[] { user.getId() });
			String hash = (row == null ? null : row.optString("passwordhash", null));
			// Without a stored hash or a password, passed stays false and the attempt is counted
			// as a failed login below.
			if (Validator.isNotNull(hash) && password != null) {
				String rand = row.optString("pwdrand", "");
				passed = PwdEncryptor.checkPasswordToken(rand + password, hash);
			}
		} catch (Exception e) {
			logger.error("Fail to check password of " + userName, e);
			// A database error fails the login with type 1 but is not counted as a failed attempt.
			throw new AuthException(e.getMessage(), 1);
		}
		if (!passed) {
			// The failure is counted, and may lock the user, before the exception leaves.
			onFailedLogin(user, headerMap, parameterMap);
			throw new AuthException(1);
		}
		// The USB key check runs only when USERS has a USBKEY column, and only after the password
		// passed; its non-zero result code is the fail type thrown.
		if (TableManager.getInstance().getColumn("USERS", "USBKEY") != null) {
			int code = new MacAddrAuthenticator().authenticate(userName, password, headerMap, parameterMap);
			if (code != 0) {
				throw new AuthException(code);
			}
		}
		try {
			// The counter is reset only on success, and only when it is above zero; a failed reset
			// is logged and the login still succeeds.
			engine.executeUpdate("update users set FailedLoginAttempts=0 where id=? and FailedLoginAttempts>0", new Object[] { user.getId() });
		} catch (Exception e) {
			logger.warn("Fail to reset failed logins of {}: {}", userName, e.getMessage());
		}
		headerMap.put("user", user);
		return 0;
	}

	/**
	 * Counts the failed login (when security.log_failed_login); on security.max_failed_logins (5) of
	 * them LoginMaxFailures locks the user
	 */
	@SuppressWarnings("rawtypes")
	private static void onFailedLogin(User user, Map headerMap, Map parameterMap) throws AuthException {
		// With security.log_failed_login turned off, failures are neither counted nor lead to a
		// lock.
		if (!ConfigValues.get("security.log_failed_login", true)) {
			return;
		}
		int failed;
		try {
			QueryEngine engine = QueryEngine.getInstance();
			// nvl lets a null counter start from 0, and the value is read back after the update to
			// decide on the lock.
			engine.executeUpdate("update users set FailedLoginAttempts=nvl(FailedLoginAttempts,0)+1 where id=?", new Object[] { user.getId() });
			failed = engine.doQueryInt("select FailedLoginAttempts from users where id=?", new Object[] { user.getId() });
		} catch (Exception e) {
			logger.warn("Fail to count failed logins of {}: {}", user.getName(), e.getMessage());
			return;
		}
		// With the default limit of 5, the fifth consecutive failure calls LoginMaxFailures, and
		// every later one does too while the counter keeps rising.
		if (failed >= ConfigValues.get("security.max_failed_logins", 5)) {
			new LoginMaxFailures().onFailure(user.getName(), headerMap, parameterMap);
		}
	}

	/**
	 * @return message of the auth fail type (the translation of "@login-fail-&lt;code&gt;@" when there is
	 *         one)
	 */
	public static String parseAuthCode(int code, Locale locale) {
		String key = "login-fail-" + code;
		String msg = MessagesHolder.getInstance().getMessage(locale, key);
		// A message equal to its own key means no translation was found; then, for example, code 3
		// gives the fixed lockout text and an unlisted code 7 gives "Login failed(7)".
		if (msg == null || msg.equals(key)) {
			msg = AUTH_MESSAGES.getOrDefault(code, "Login failed(" + code + ")");
		}
		return msg;
	}

	private static String userCookieName(HttpServletRequest request) {
		// The server port is part of the name, so on port 8080 the cookie is "NEAUSER8080" and
		// servers on other ports of the same host keep separate logins.
		return "NEAUSER" + request.getServerPort();
	}

	private static String passwordCookieName(HttpServletRequest request) {
		return "NEAPASSWORD" + request.getServerPort();
	}

	/**
	 * @return {user name, encrypted password} remembered in the cookies, null when none
	 */
	public static String[] fetchLoginFromCookie(HttpServletRequest request) {
		Cookie user = CookieKeys.getCookieObj(request, userCookieName(request));
		Cookie pwd = CookieKeys.getCookieObj(request, passwordCookieName(request));
		// Both cookies must be present and non-empty; a remembered user name alone gives null.
		if (user == null || pwd == null || Validator.isNull(user.getValue()) || Validator.isNull(pwd.getValue())) {
			return null;
		}
		return new String[] { user.getValue(), pwd.getValue() };
	}

	/**
	 * Keeps the user name in a cookie, and the password (encrypted with WebUtils.getSystemKey) when
	 * remember, else removes the password cookie
	 */
	public static void addCookies(HttpServletRequest request, HttpServletResponse response, String userName, String password,
			boolean remember) {
		// Thirty days in seconds, 2,592,000, used for both cookies.
		int maxAge = 3600 * 24 * 30;
		CookieKeys.addCookie(request, response, new Cookie(userCookieName(request), userName), false, maxAge);
		String value = "";
		if (remember) {
			try {
				value = EncryptUtils.encrypt(WebUtils.getSystemKey(), password);
			} catch (Exception e) {
				logger.error("Fail to encrypt password for cookie", e);
				// An encryption failure falls back to not remembering, so the empty value below is
				// written with age 0 instead.
				remember = false;
			}
		}
		// An age of 0 with an empty value removes any password cookie remembered before.
		CookieKeys.addCookie(request, response, new Cookie(passwordCookieName(request), value), false, remember ? maxAge : 0);
	}

	/**
	 * @return bits of the permissions the user's groups have on the security directory, all of them
	 *         for an administrator
	 */
	public static int getPermission(String securityDirectory, int userId) {
		return getPermission(securityDirectory, userId, null);
	}

	public static int getPermission(String securityDirectory, int userId, Connection conn) {
		User user = getUser(userId);
		// An unknown or inactive user gets no permission, even an administrator.
		if (user == null || !user.isActive()) {
			return 0;
		}
		// The administrator check comes before the directory check, so an administrator gets every
		// bit even for an empty directory.
		if (user.isAdmin()) {
			return ALL_PERMISSIONS;
		}
		if (Validator.isNull(securityDirectory)) {
			return 0;
		}
		int perm = 0;
		try {
			QueryEngine engine = QueryEngine.getInstance();
			Object[] params = new Object[] { securityDirectory, userId };
			// A given connection is used for the query; otherwise the engine supplies its own.
			JSONArray rows = (conn == null ? engine.doQueryJSONArray(PERM_SQL, params) : engine.doQueryJSONArray(PERM_SQL, params, conn));
			for (int i = 0; rows != null && i < rows.length(); i++) {
				perm |= rows.optInt(i, 0);
			}
		} catch (Exception e) {
			// A query failure is thrown as QueryException instead of returning 0.
			throw new QueryException("Fail to read permission of " + securityDirectory + ": " + e.getMessage(), e);
		}
		return perm;
	}

	/**
	 * The records of the table the user may access with dirPerm: those matching the sqlfilter of one
	 * of the user's groupperm rows that grant dirPerm. A row without sqlfilter grants all records.
	 * 
	 * @return empty expression when no restriction, "1=0" when no group grants dirPerm
	 */
	public static Expression getSecurityFilter(String tableName, int dirPerm, int userId, QuerySession qs) {
		User user = getUser(userId);
		// An administrator gets an empty expression, checked before the table lookup, so it holds
		// even for unknown tables.
		if (user != null && user.isAdmin()) {
			return new Expression();
		}
		Table table = TableManager.getInstance().findTable(tableName);
		// "1=0" matches no record, the result for an unknown or inactive user or for a table
		// without a security directory.
		if (user == null || !user.isActive() || table == null || Validator.isNull(table.getSecurityDirectory())) {
			return new Expression(null, "1=0", "no permission");
		}
		Expression expr = null;
		try {
			JSONArray rows = QueryEngine.getInstance().doQueryJSONArray(FILTER_SQL,
					new Object[] { table.getSecurityDirectory(), userId });
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONArray row = rows.getJSONArray(i);
				// A row counts only if it holds every bit of dirPerm: with dirPerm 3 a permission
				// of 1 gives 1 & 3 = 1, not 3, so the row is skipped.
				if ((row.optInt(0, 0) & dirPerm) != dirPerm) {
					continue;
				}
				String sqlFilter = row.isNull(1) ? null : row.optString(1, null);
				// One granting row without a filter lifts all restriction at once, discarding any
				// filters combined so far.
				if (Validator.isNull(sqlFilter)) {
					// one group sees all the records
					return new Expression();
				}
				if (qs != null) {
					// Variables in the stored filter are filled in from the query session; without
					// a session the filter text is used as stored.
					sqlFilter = QueryUtils.replaceVariables(sqlFilter, qs);
				}
				// Each filter is wrapped in parentheses so that OR-combining keeps its own and/or
				// precedence; column 2 supplies the description.
				Expression one = new Expression(null, "(" + sqlFilter + ")", row.isNull(2) ? null : row.optString(2, null));
				// Filters of different groups are ORed, so a record visible through any one
				// granting group is visible.
				expr = (expr == null ? one : expr.combine(one, Expression.SQL_OR));
			}
		} catch (QueryException e) {
			// A QueryException passes through unchanged; any other failure is wrapped with the
			// table name below.
			throw e;
		} catch (Exception e) {
			throw new QueryException("Fail to read security filter of " + tableName + ": " + e.getMessage(), e);
		}
		// When no row grants dirPerm, the result is "1=0" and no record is visible.
		return expr == null ? new Expression(null, "1=0", "no permission") : expr;
	}
}
