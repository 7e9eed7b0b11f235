/*
 * Represents the user of a web session: the identity taken from a User, the working schema, a
 * lazily built query session, a per-directory permission cache, a preference cache and free-form
 * properties. Non-transient fields are serialized field by field, with getters ignored; the
 * transient maps can be null after deserialization, so the code re-creates them before use.
 * Changes are reported through an optional SessionChangeState: setProperty reports each property,
 * while copy, setLocale and registerShellCmd flag the whole object as changed. A new instance is
 * the guest until init or newInstance fills it in.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.config.Constant;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QuerySessionImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.ClientManager;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.NDSSecurityException;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * 会话中的用户（SessionContextManager 的 "nea.web.authorization"）。
 * 对象以 JSON 存在 redis portal:token:&lt;token&gt;:usrobj，属性存在 portal:token:&lt;token&gt;:usrprop:&lt;schema&gt;；
 * 新建的对象（未 init）是访客（guest, id=1）
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
public class UserWebImpl implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(UserWebImpl.class);

	/**
	 * Cap on the shell history; registerShellCmd keeps the newest commands first.
	 */
	private static final int MAX_SHELL_CMDS = 20;

	private int userId = User.GUEST_ID;
	private String userName = User.GUEST_NAME;
	private String userDescription;
	private Locale locale;
	private boolean admin;
	private int securityGrade;
	/** users.c_mbr_id, -1 when none */
	private int memberId = -1;
	private String clientDomain;
	/** the schema the user works in */
	private String dataSource;
	private String sessionId;
	private String hostIP;
	private User user;
	/**
	 * Rebuilt by getSession when it is null or its id differs from sessionId.
	 */
	private QuerySessionImpl session;
	@Getter(AccessLevel.NONE)
	private LinkedList<String> shellCmds = new LinkedList<>();

	@Setter
	@JsonIgnore
	private transient boolean debug;
	/**
	 * Free-form properties, merged from redis by reviseFromRedis and written back through
	 * sessionChangeState.
	 */
	@Getter(AccessLevel.NONE)
	@JsonIgnore
	private transient Map<String, Object> properties = new HashMap<>();
	@Setter
	@JsonIgnore
	private transient SessionChangeState sessionChangeState;
	/**
	 * Permission bits cached per security directory; cleared whenever the user or the schema
	 * changes.
	 */
	@Getter(AccessLevel.NONE)
	@JsonIgnore
	private transient Map<String, Integer> permissions = new HashMap<>();
	/**
	 * Preference values keyed "module.name"; a null value is cached as well, so an absent
	 * preference is not queried again.
	 */
	@Getter(AccessLevel.NONE)
	@JsonIgnore
	private transient Map<String, String> preferences = new HashMap<>();

	public UserWebImpl() {
	}

	/**
	 * A session user of the given user (the proxy user), without reading the database again
	 */
	public static UserWebImpl newInstance(User user) {
		UserWebImpl uw = new UserWebImpl();
		uw.fill(user);
		return uw;
	}

	/**
	 * Loads the user of the id from the database
	 */
	public void init(int userId) throws NDSException {
		// Throws when the user is missing or inactive. After fill, the dataSource falls back to
		// the thread's schema only when it is unset, so a schema chosen earlier is kept.
		User u = SecurityUtils.getUser(userId);
		if (u == null) {
			throw new NDSException("User not found (id=" + userId + ")");
		}
		if (!u.isActive()) {
			throw new NDSException("User not active (id=" + userId + ")");
		}
		fill(u);
		if (dataSource == null) {
			dataSource = Database.getInstance().getLocalThreadSchema();
		}
		try {
			// The column check skips the query on schemas without users.c_mbr_id. On failure
			// memberId keeps its previous value, which is -1 on a new object.
			if (TableManager.getInstance().getColumn("USERS", "C_MBR_ID") != null) {
				memberId = QueryEngine.getInstance().doQueryInt("select nvl(c_mbr_id,-1) from users where id=?", new Object[] { userId });
			}
		} catch (Exception e) {
			logger.warn("Fail to read c_mbr_id of user {}: {}", userId, e.getMessage());
		}
	}

	/**
	 * Drops the query session and both caches so they are rebuilt for the new user. dataSource,
	 * memberId and the properties are left untouched.
	 */
	private void fill(User u) {
		this.user = u;
		this.userId = u.getId().intValue();
		this.userName = u.getName();
		this.userDescription = u.getDescription();
		this.locale = u.getLocale();
		this.admin = u.isAdmin();
		this.securityGrade = u.getSecurityGrade();
		this.session = null;
		this.permissions = new HashMap<>();
		this.preferences = new HashMap<>();
	}

	/**
	 * Takes over everything of the other one (a fresh load of the same session)
	 */
	public void copy(UserWebImpl other) {
		// Shares the user and query-session references, but copies the shell commands and
		// properties into new collections. Both caches start empty, and the whole object is then
		// flagged as changed.
		this.userId = other.userId;
		this.userName = other.userName;
		this.userDescription = other.userDescription;
		this.locale = other.locale;
		this.admin = other.admin;
		this.securityGrade = other.securityGrade;
		this.memberId = other.memberId;
		this.clientDomain = other.clientDomain;
		this.dataSource = other.dataSource;
		this.sessionId = other.sessionId;
		this.hostIP = other.hostIP;
		this.user = other.user;
		this.session = other.session;
		this.shellCmds = new LinkedList<>(other.shellCmds);
		this.properties = new HashMap<>(other.getPropertiesMap());
		this.permissions = new HashMap<>();
		this.preferences = new HashMap<>();
		setUserWebChanged();
	}

	/**
	 * @param kvs properties kept in redis
	 */
	public void reviseFromRedis(Map<Object, Object> kvs) {
		// Keys are turned into strings with String.valueOf and overwrite existing entries. Nothing
		// is reported to sessionChangeState, so values loaded from redis are not written back.
		Map<String, Object> props = getPropertiesMap();
		for (Map.Entry<Object, Object> e : kvs.entrySet()) {
			props.put(String.valueOf(e.getKey()), e.getValue());
		}
	}

	/**
	 * The session is over
	 */
	public void destroy() {
		// Only per-session state is dropped; the identity fields stay.
		getPropertiesMap().clear();
		permissions = new HashMap<>();
		preferences = new HashMap<>();
		session = null;
	}

	/**
	 * @param token the login token (the id of the session)
	 * @param hostIP address of the client
	 */
	public void setSessionAttr(String token, String hostIP) {
		this.sessionId = token;
		this.hostIP = hostIP;
	}

	/**
	 * @return users.truename, the name when not set
	 */
	public String getUserDescription() {
		return Validator.isNull(userDescription) ? userName : userDescription;
	}

	public boolean isGuest() {
		// A matching id or a matching name is enough to count as the guest.
		return userId == User.GUEST_ID || User.GUEST_NAME.equals(userName);
	}

	public boolean isAdmin() {
		// The admin flag is ignored for a guest.
		return admin && !isGuest();
	}

	public User getUser() {
		if (user == null) {
			User guest = new User();
			guest.setId(userId);
			guest.setName(userName);
			guest.setLanguage(locale == null ? null : locale.toString());
			user = guest;
		}
		return user;
	}

	public Locale getLocale() {
		return locale == null ? Tools.getLocale(Constant.ZH_CN) : locale;
	}

	public void setLocale(Locale locale) {
		if (locale != null && !locale.equals(this.locale)) {
			this.locale = locale;
			setUserWebChanged();
		}
	}

	public String getClientDomain() {
		// The default client's domain is read once and then cached.
		if (clientDomain == null) {
			clientDomain = ClientManager.getInstance().getDefaultClient().getDomain();
		}
		return clientDomain;
	}

	/**
	 * @param schema null for the default schema
	 */
	public void setDataSource(String schema) {
		setDataSource(schema, true);
	}

	/**
	 * @param validate check that the schema exists (throws NDSRuntimeException when not)
	 */
	public void setDataSource(String schema, boolean validate) {
		// An empty schema becomes the default schema without validation. Otherwise validateSchema
		// must return a key, which replaces the given name.
		if (Validator.isNull(schema)) {
			schema = Database.getInstance().getDefaultSchema();
		} else if (validate) {
			String key = Database.getInstance().validateSchema(schema);
			if (key == null) {
				throw new NDSRuntimeException("Invalid schema: " + schema);
			}
			schema = key;
		}
		// The permission cache is reset only on an actual change. The first call always sets the
		// schema, because dataSource starts as null. Preferences are not reset.
		if (!schema.equals(this.dataSource)) {
			this.dataSource = schema;
			permissions = new HashMap<>();
		}
	}

	/**
	 * The query session of the user, its id is the login token
	 */
	public QuerySession getSession() {
		// Rebuilds when there is no session, or when the token changed: with sessionId "t2" and a
		// session of id "t1", a new QuerySessionImpl("t2") is made.
		if (session == null || (sessionId != null && !sessionId.equals(session.getId()))) {
			QuerySessionImpl qs = (sessionId == null ? new QuerySessionImpl() : new QuerySessionImpl(sessionId));
			try {
				copyAttributes(QueryUtils.createQuerySession(getUser()), qs);
			} catch (Exception e) {
				logger.error("Fail to create query session of user " + userId, e);
				throw new NDSRuntimeException("Fail to create query session of user " + userId, e);
			}
			// Attributes of the old session are copied after the fresh ones, so on a shared name
			// the old value wins.
			copyAttributes(session, qs);
			session = qs;
		}
		return session;
	}

	private static void copyAttributes(QuerySession from, QuerySession to) {
		if (from == null) {
			return;
		}
		for (Enumeration<String> en = from.getAttributeNames(); en.hasMoreElements();) {
			String name = en.nextElement();
			to.setAttribute(name, from.getAttribute(name));
		}
	}

	/**
	 * Folder of the user's files (exports, downloads): dir.nea.root/home/&lt;domain&gt;/&lt;user id&gt;
	 */
	public File getWebFolder() {
		// The folder is created on demand. For user 42 it is DIR_NEA_ROOT/home/<domain>/42.
		File folder = new File(ConfigValues.DIR_NEA_ROOT + File.separator + "home" + File.separator + getClientDomain()
				+ File.separator + userId);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * @return permission bits of the user on the security directory
	 */
	public int getPermission(String securityDirectory) {
		return getPermission(securityDirectory, null);
	}

	public int getPermission(String securityDirectory, Connection conn) {
		// A guest or an empty directory gets 0 without any query.
		if (isGuest() || Validator.isNull(securityDirectory)) {
			return 0;
		}
		if (permissions == null) {
			permissions = new HashMap<>();
		}
		// The first lookup queries with conn, or without one when it is null. Later calls return
		// the cached value whatever connection they pass.
		Integer perm = permissions.get(securityDirectory);
		if (perm == null) {
			perm = SecurityUtils.getPermission(securityDirectory, userId, conn);
			permissions.put(securityDirectory, perm);
		}
		return perm;
	}

	public int getPermission(Table table) {
		return table == null ? 0 : getPermission(table.getSecurityDirectory());
	}

	/**
	 * @return true when the user has all bits of perm on the directory
	 */
	public boolean isPermissionEnabled(String securityDirectory, int perm) {
		// Every bit of perm must be present: with permission 1 and perm 3, (1 & 3) = 1 ≠ 3, which
		// gives false.
		return (getPermission(securityDirectory) & perm) == perm;
	}

	/**
	 * @throws NDSSecurityException "@no-permission@" when the user lacks a bit of perm
	 */
	public void checkPermission(String securityDirectory, int perm) throws NDSSecurityException {
		if (!isPermissionEnabled(securityDirectory, perm)) {
			throw new NDSSecurityException("@no-permission@");
		}
	}

	/**
	 * @return filter of the records of the table the user may access with dirPerm
	 */
	public Expression getSecurityFilter(String tableName, int dirPerm) {
		return SecurityUtils.getSecurityFilter(tableName, dirPerm, userId, getSession());
	}

	public boolean hasObjectPermission(String tableName, int objectId, int perm) {
		return hasObjectPermission(tableName, objectId, perm, null);
	}

	/**
	 * @return true when the user has perm on the directory of the table and the record is in his
	 *         security filter
	 */
	public boolean hasObjectPermission(String tableName, int objectId, int perm, Connection conn) {
		Table table = TableManager.getInstance().findTable(tableName);
		// The directory permission is checked first, and an admin then skips the record check.
		// Others need a count query where the primary key equals objectId ANDed with the user's
		// security filter to find a row.
		if (table == null || (getPermission(table.getSecurityDirectory(), conn) & perm) != perm) {
			return false;
		}
		if (isAdmin()) {
			return true;
		}
		try {
			QueryEngine engine = QueryEngine.getInstance();
			QueryRequestImpl query = engine.createRequest(getSession());
			query.setMainTable(table.getId());
			query.addSelection(table.getPrimaryKey().getId());
			Expression expr = new Expression(new ColumnLink(new int[] { table.getPrimaryKey().getId() }), "=" + objectId, null);
			query.addParam(expr.combine(getSecurityFilter(tableName, perm), Expression.SQL_AND));
			String sql = query.toCountSQL();
			// The count runs on the caller's connection when one is given.
			int cnt = (conn == null ? engine.doQueryInt(sql, (Object[]) null) : engine.doQueryInt(sql, (Object[]) null, conn));
			return cnt > 0;
		} catch (Exception e) {
			logger.error("Fail to check permission of " + tableName + " id=" + objectId + " for user " + userId, e);
			return false;
		}
	}

	public Object getProperty(String name) {
		return getPropertiesMap().get(name);
	}

	/**
	 * Sets the property and records the change for redis (a null value removes it)
	 */
	public void setProperty(String name, Object value) {
		// A null value removes the property locally, but it is still passed to sessionChangeState
		// so the change reaches redis.
		if (value == null) {
			getPropertiesMap().remove(name);
		} else {
			getPropertiesMap().put(name, value);
		}
		if (sessionChangeState != null) {
			sessionChangeState.setUserWebProp(name, value);
		}
	}

	public Iterable<String> getPropertyNames() {
		// Both name views are copies, so callers can iterate while properties change.
		return new ArrayList<>(getPropertiesMap().keySet());
	}

	public Set<Object> propertyNames() {
		return new HashSet<Object>(getPropertiesMap().keySet());
	}

	private Map<String, Object> getPropertiesMap() {
		if (properties == null) {
			properties = new HashMap<>();
		}
		return properties;
	}

	private void setUserWebChanged() {
		if (sessionChangeState != null) {
			sessionChangeState.setUserWebChanged(true);
		}
	}

	/**
	 * Keeps the last shell commands of the user
	 */
	public void registerShellCmd(String cmdline) {
		// Newest first: the 21st command pushes the oldest one off the end.
		shellCmds.addFirst(cmdline);
		while (shellCmds.size() > MAX_SHELL_CMDS) {
			shellCmds.removeLast();
		}
		setUserWebChanged();
	}

	/**
	 * @param cached use the value read before in this session object
	 * @return ad_user_pref.value of the user, module and name; null when none
	 */
	public String getPreferenceValue(String module, String name, boolean cached) {
		String key = module + "." + name;
		if (preferences == null) {
			preferences = new HashMap<>();
		}
		// containsKey lets a cached null count as a hit.
		if (cached && preferences.containsKey(key)) {
			return preferences.get(key);
		}
		String value;
		try {
			value = QueryUtils.parseClobOrString(QueryEngine.getInstance().doQueryOne(
					"select value from ad_user_pref where ad_user_id=? and module=? and name=?", new Object[] { userId, module, name }));
		} catch (Exception e) {
			throw new NDSRuntimeException("Fail to read preference " + key + ": " + e.getMessage(), e);
		}
		// Every read stores its result, even when cached is false.
		preferences.put(key, value);
		return value;
	}

	/**
	 * Saves ad_user_pref.value of the user, module and name
	 * 
	 * @param cached also keep the value in this session object
	 */
	public void setPreferenceValue(String module, String name, String value, Connection conn, boolean cached) {
		try {
			QueryEngine engine = QueryEngine.getInstance();
			// Tries an update first and inserts a new row only when no row matched.
			int cnt = engine.executeUpdate("update ad_user_pref set value=? where ad_user_id=? and module=? and name=?",
					new Object[] { value, userId, module, name }, conn);
			if (cnt == 0) {
				engine.executeUpdate("insert into ad_user_pref(id,ad_user_id,module,name,value) values(get_sequences('ad_user_pref'),?,?,?,?)",
						new Object[] { userId, module, name, value }, conn);
			}
		} catch (Exception e) {
			throw new NDSRuntimeException("Fail to save preference " + module + "." + name + ": " + e.getMessage(), e);
		}
		// The cache is touched only after the database write succeeds. With cached false the entry
		// is removed, so the next cached read goes to the database.
		if (preferences == null) {
			preferences = new HashMap<>();
		}
		if (cached) {
			preferences.put(module + "." + name, value);
		} else {
			preferences.remove(module + "." + name);
		}
	}

	@Override
	public String toString() {
		return "UserWebImpl{id=" + userId + ", name=" + userName + ", schema=" + dataSource + "}";
	}
}
