/*
 * Keeps a registry of database schemas, seeded with the default schema from the Spring environment
 * and then merged from a JSON list cached in Redis and from the "datasources" row of ad_sql. Each
 * thread's schema is picked from the session user's data source, then a ThreadLocal, then the
 * default. Data sources, transaction managers, configurations, table managers and monitor managers
 * are built lazily per schema through prepairSchema and loadAndInitSchema. When the schema range
 * is open, unknown user@host names are registered on demand and the updated list is written back
 * to Redis. getInstance must come first, since init fills the default schema that parseSchema and
 * the getters rely on.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.config.DataSourceConfig;
import com.cyrelix.config.ResourcesConstant;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.control.web.filter.CustomerHttpSessionFilter;
import com.cyrelix.nea.core.monitor.MonitorManager;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.util.ConfigurationManager;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

import redis.clients.jedis.Jedis;

/**
 * Support for multiple databases
 * 
 */
public class Database {
	private static final Logger log = LoggerFactory.getLogger(Database.class);
	private static final String ENV_DEFAULT_SCHEMA_NAME_KEY = "spring.datasource.druid.oracleDB.userName";
	private static final String ENV_DEFAULT_SCHEMA_URL_KEY = "spring.datasource.druid.oracleDB.url";
	private static final String REDIS_DATABASE_KEY = "portal:database";

	/**
	 * Registry keyed by schema key, where the default is "main". The LinkedHashMap keeps insertion
	 * order, so the default is listed first in the JSON output.
	 */
	private Map<String, Schema> schemas = Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * One schema entry. The plain fields are written to and read from the Redis list, and the
	 * transient runtime objects stay null until first use.
	 */
	private class Schema {
		private String name;
		private String userName;
		private String url;
		private String desc;
		private int id;
		private String key;
		private String icon;
		private String portalAPI;
		private String serverPath;
		private transient TableManager tableManager;
		private transient DataSource dataSource;
		private transient DataSourceTransactionManager dataSourceTransactionManager;
		private transient Configurations config;
		private transient MonitorManager monitorManager;

		/**
		 * Full form, as stored in Redis and read back by initSchemas. Icon, portalAPI and
		 * serverPath are written only when not null.
		 */
		public JSONObject toJSONObj() {
			JSONObject jo = new JSONObject();
			jo.put("id", this.id).put("name", this.name).put("desc", this.desc).put("key", this.key);
			if (Validator.isNotNull(this.icon))
				jo.put("icon", this.icon);
			if (Validator.isNotNull(this.portalAPI))
				jo.put("portalAPI", this.portalAPI);
			if (Validator.isNotNull(this.serverPath))
				jo.put("serverPath", this.serverPath);
			return jo;
		}

		public JSONObject toSimpleJSONObj() {
			JSONObject jo = new JSONObject();
			jo.put("id", this.id).put("desc", this.desc.equals("@main@") ? "" : this.desc).put("key", this.key);
			if (Validator.isNotNull(this.icon))
				jo.put("icon", this.icon);
			if (Validator.isNotNull(this.portalAPI))
				jo.put("portalAPI", this.portalAPI);
			if (Validator.isNotNull(this.serverPath))
				jo.put("serverPath", this.serverPath);
			return jo;
		}

		/**
		 * For example, userName "app" and url "jdbc:oracle:thin:@//db:1521/orcl" give
		 * "app@jdbc:oracle:thin:@//db:1521/orcl".
		 */
		public String toFullName() {
			return this.userName + "@" + this.url;
		}
	}

	/**
	 * Holds the key set by setLocalThreadSchema. Pooled threads keep it until
	 * clearLocalThreadSchema removes it.
	 */
	private static final ThreadLocal<String> schemaThreadLocal = new ThreadLocal<>();

	private Schema defaultSchema;

	/**
	 * Starts true in init. It becomes false when a "*" row is merged or ad_sql has no datasources
	 * value, and then unregistered schemas may be added at runtime.
	 */
	private boolean isFixedSchemaRange;

	private static Database instance = null;

	private Database() {
	}

	/**
	 * Resolves a name to a registered Schema, or else to a new unregistered one; callers check
	 * containsKey(parsed.key) to tell which. Lookup by lowercase key comes first. "user@rest" is
	 * split at the first '@', so "App@db:1521/orcl" gives user "app" and url
	 * "jdbc:oracle:thin:@//db:1521/orcl". A bare name takes the default schema's url, so init must
	 * have run.
	 */
	private Schema parseSchema(String name) {
		name = name.toLowerCase();
		Schema schema = this.schemas.get(name);
		if (schema != null)
			return schema;

		String userName;
		String url;
		if (name.contains("@")) {
			int indx = name.indexOf('@');
			userName = name.substring(0, indx);
			url = "jdbc:oracle:thin:@//" + name.substring(indx + 1);
		} else {
			userName = name;
			url = this.defaultSchema.url;
		}
		// Matching on user and url lets a key and its user@host spelling reach the same entry.
		for (Schema one : this.schemas.values()) {
			if (one.userName.equals(userName) && one.url.equals(url))
				return one;
		}
		// The new object is not put in the map; its key is the lowercase name as given.
		schema = new Schema();
		schema.userName = userName;
		schema.url = url;
		schema.name = name;
		schema.key = name;
		return schema;
	}

	/**
	 * Appends {"name":"*"} when the range is open, so that initSchemas reopens the range when it
	 * reads this list back from Redis.
	 */
	public String toJSONString() {
		JSONArray ja = new JSONArray();
		for (Schema schema : this.schemas.values()) {
			ja.put(schema.toJSONObj());
		}
		if (!this.isFixedSchemaRange)
			ja.put(new JSONObject().put("name", "*"));
		return ja.toString();
	}

	/**
	 * The key wins over the name when it is not empty. An underscore in either one raises
	 * QueryException.
	 */
	private void checkKey(String key, String name) {
		String str = Validator.isNull(key) ? name : key;
		if (str.contains("_"))
			throw new QueryException("schema key/name " + str + " contains underscore, which is not allowed");
	}

	/**
	 * Merges rows in order. A "*" row only opens the range. A row whose key is already registered
	 * updates only the descriptive fields it carries. Any other row is resolved through
	 * parseSchema. If that reaches an existing entry, a given key must equal that entry's key
	 * ignoring case, or the row throws. Otherwise the row becomes a new entry.
	 */
	private void initSchemas(JSONArray rows) {
		for (int i = 0; i < rows.length(); i++) {
			JSONObject jo = rows.getJSONObject(i);
			String name = jo.getString("name").toLowerCase();
			String key = jo.optString("key");
			if ("*".equals(name)) {
				this.isFixedSchemaRange = false;
				continue;
			}
			checkKey(key, name);
			// When the key is empty, the row falls through to the name path below.
			if (Validator.isNotNull(key) && this.schemas.containsKey(key)) {
				Schema schema = this.schemas.get(key);
				if (jo.has("desc")) {
					schema.desc = jo.getString("desc");
				}
				if (jo.has("icon")) {
					schema.icon = jo.getString("icon");
				}
				if (jo.has("portalAPI")) {
					schema.portalAPI = jo.getString("portalAPI");
				}
				if (jo.has("serverPath")) {
					schema.serverPath = jo.getString("serverPath");
				}
			} else {
				Schema schema = parseSchema(name);
				// Reached when the name or user@host spelling maps to an entry that is already
				// registered, such as the default user mapping to "main".
				if (this.schemas.containsKey(schema.key)) {
					if (Validator.isNotNull(key) && (!schema.key.equalsIgnoreCase(key))) {
						log.error("Found keys not equal: key={}, existing schema={}, init jo={}", new Object[] { key,
								schema.toJSONObj(), jo });
						throw new NDSRuntimeException(
								"Found keys not equal " + key + "!=" + schema.key + ", check server.log for details");
					}
					schema = this.schemas.get(schema.key);
					if (jo.has("desc")) {
						schema.desc = jo.getString("desc");
					}
					if (jo.has("icon")) {
						schema.icon = jo.getString("icon");
					}
					if (jo.has("portalAPI")) {
						schema.portalAPI = jo.getString("portalAPI");
					}
					if (jo.has("serverPath")) {
						schema.serverPath = jo.getString("serverPath");
					}
					continue;
				}
				if (Validator.isNull(key)) {
					key = name;
				}
				// The desc defaults to the user name. The id defaults to the current maximum plus
				// one, so with ids 0 and 3 present the new entry gets 4.
				schema.desc = jo.optString("desc", schema.userName);
				schema.id = jo.optInt("id", getMaxSchemaId() + 1);
				// The key defaults to the lowercase name when the row gives none.
				schema.key = key;
				schema.icon = jo.optString("icon");
				schema.portalAPI = jo.optString("portalAPI");
				schema.serverPath = jo.optString("serverPath");
				this.schemas.put(key, schema);
			}
		}
	}

	/**
	 * Re-reads the shared Redis list so entries added by other processes become visible. It only
	 * adds or updates entries and never removes any.
	 */
	private void syncWithRedis() {
		try (Jedis jedis = WebUtils.getJedis()) {
			String dbStr = jedis.get("portal:database");
			if (Validator.isNotNull(dbStr)) {
				JSONArray rows = new JSONArray(dbStr);
				initSchemas(rows);
			}
		}
	}

	/**
	 * The default schema is registered before any rows are merged, so parseSchema can fall back to
	 * its url and rows naming the default user merge into "main". The Redis list is merged first,
	 * then the ad_sql list. The merged list is written back to Redis only when ad_sql supplied
	 * rows. Any failure in the query is wrapped in NDSRuntimeException.
	 */
	private void init() {
		String userName = ResourcesConstant.environment
				.getProperty("spring.datasource.druid.oracleDB.userName");
		if (userName == null)
			throw new NDSRuntimeException(
					"Check application config for spring.datasource.druid.oracleDB.userName which is not set");

		userName = userName.toLowerCase();
		String defaultURL = ResourcesConstant.environment
				.getProperty("spring.datasource.druid.oracleDB.url");
		this.defaultSchema = new Schema();
		this.defaultSchema.id = 0;
		this.defaultSchema.userName = userName;
		this.defaultSchema.name = userName;
		this.defaultSchema.url = defaultURL;

		this.defaultSchema.key = "main";
		this.defaultSchema.desc = "@main@";
		// The default schema reuses the application's shared data source and transaction manager.
		// Its tableManager stays null until a table manager is first requested.
		this.defaultSchema.dataSource = ResourcesConstant.tranactionAwareDataSource;
		this.defaultSchema.dataSourceTransactionManager = ResourcesConstant.dataSourceTransactionManager;
		this.defaultSchema.config = ConfigurationManager.getDefaultConfiguratins();
		this.schemas.put(this.defaultSchema.key, this.defaultSchema);

		this.isFixedSchemaRange = true;

		try (Jedis jedis = WebUtils.getJedis()) {
			String dbStr = jedis.get("portal:database");
			if (Validator.isNotNull(dbStr)) {
				JSONArray rows = new JSONArray(dbStr);
				initSchemas(rows);
			}
			boolean redisCacheChange = false;
			try (Connection conn = this.defaultSchema.dataSource.getConnection();) {
				String dsList = QueryEngine.getInstance().doQueryString(
						"select value from ad_sql where name=?", new Object[] { "datasources" }, conn);
				// An empty or missing datasources value leaves the range open to any schema.
				if (Validator.isNull(dsList)) {
					this.isFixedSchemaRange = false;
				} else {
					JSONArray rows = new JSONArray(dsList);
					initSchemas(rows);
					redisCacheChange = true;
				}
			} catch (Exception ex) {
				throw new NDSRuntimeException("Fail to init database", ex);
			}
			if (redisCacheChange)
				jedis.set("portal:database", toJSONString());
		}
	}

	public boolean isFixedSchemaRange() {
		return this.isFixedSchemaRange;
	}

	/**
	 * instance is assigned only after init returns normally, so a failed init leaves it null and
	 * the next call retries.
	 */
	public static synchronized Database getInstance() {
		if (instance == null) {
			Database one = new Database();
			one.init();
			instance = one;
		}
		return instance;
	}

	public DataSourceTransactionManager getDefaultDataSourceTransactionManager() {
		return this.defaultSchema.dataSourceTransactionManager;
	}

	public TableManager getDefaultTableManager() {
		return this.defaultSchema.tableManager;
	}

	public DataSource getDefaultDataSource() {
		return this.defaultSchema.dataSource;
	}

	public String getDefaultSchema() {
		return this.defaultSchema.key;
	}

	/**
	 * Same entries as toJSONString, but without the "*" marker.
	 */
	public JSONArray getSchemas() {
		JSONArray rows = new JSONArray();
		for (Schema schema : this.schemas.values()) {
			rows.put(schema.toJSONObj());
		}
		return rows;
	}

	public List<String> schemaList() {
		return new ArrayList<>(this.schemas.keySet());
	}

	public int getSchemaCount() {
		return this.schemas.size();
	}

	/**
	 * A null or empty name throws. An open range accepts any name without connecting or
	 * registering it.
	 */
	public boolean isValidSchema(String schema) {
		if (Validator.isNull(schema)) {
			throw new IllegalArgumentException("Empty schema name");
		}
		if (!this.isFixedSchemaRange)
			return true;
		Schema parsed = parseSchema(schema);
		return this.schemas.containsKey(parsed.key);
	}

	/**
	 * Order of precedence is the session user's data source, then the ThreadLocal, then "main". A
	 * value from the session is returned as stored, not normalized to a key.
	 */
	public String getLocalThreadSchema() {
		UserWebImpl userWeb = CustomerHttpSessionFilter.getUserWeb();
		String ds = null;
		if (userWeb != null) {
			ds = userWeb.getDataSource();
		}
		if (Validator.isNull(ds)) {
			ds = schemaThreadLocal.get();
		}
		if (Validator.isNull(ds)) {
			ds = getDefaultSchema();
		}

		return ds;
	}

	/**
	 * Returns an empty object when the name resolves to no registered entry.
	 */
	public JSONObject getSchemaInfo(String schema) {
		Schema parsed = parseSchema(schema);
		Schema found = this.schemas.get(parsed.key);
		if (found != null)
			return found.toJSONObj();
		return new JSONObject();
	}

	public JSONObject getLocalSimpleSchemaInfo() {
		String schema = getLocalThreadSchema();
		Schema found = this.schemas.get(parseSchema(schema).key);
		if (found != null) {
			return found.toSimpleJSONObj();
		}
		return new JSONObject();
	}

	public String getSchemaFullName(String schema) {
		Schema parsed = parseSchema(schema);
		Schema found = this.schemas.get(parsed.key);
		if (found != null)
			return found.toFullName();
		return null;
	}

	/**
	 * An entry that already has a data source counts as connectable. Otherwise one direct JDBC
	 * connection is opened and closed with the shared password property, and a failure is logged
	 * and gives false.
	 */
	private boolean testSchemaConnectable(Schema schemaObj) {
		Environment env = ResourcesConstant.environment;
		if (schemaObj.dataSource != null)
			return true;

		String prefix = "spring.datasource.druid.oracleDB.";
		String url = schemaObj.url;
		String userName = schemaObj.userName;
		String password = env.getProperty(prefix + "passWord");
		try (Connection conn = DriverManager.getConnection(url, userName, password)) {
			return conn != null;
		} catch (Exception e) {
			log.error("Fail to connect for schema:{}", schemaObj.name, e);
		}
		return false;
	}

	/**
	 * Returns the registry key, or null. An unregistered name is accepted only when the range is
	 * open and a test connection succeeds, and it is still not registered here. checkKey may throw
	 * first.
	 */
	public String validateSchema(String schema) {
		if (schema == null)
			return null;
		Schema schemaObj = parseSchema(schema);
		checkKey(schemaObj.key, schemaObj.name);
		if (!this.schemas.containsKey(schemaObj.key)) {
			return (!this.isFixedSchemaRange && testSchemaConnectable(schemaObj)) ? schemaObj.key : null;
		}
		return schemaObj.key;
	}

	public boolean exists(String schema) {
		if (schema == null)
			return false;
		Schema schemaObj = parseSchema(schema);
		return this.schemas.containsKey(schemaObj.key);
	}

	/**
	 * The name is normalized to a key first. With a session user present, the key must equal the
	 * user's data source ignoring case. Only a validated key reaches the ThreadLocal.
	 */
	public void setLocalThreadSchema(String schema) {
		schema = parseSchema(schema).key;
		UserWebImpl userWeb = CustomerHttpSessionFilter.getUserWeb();
		if ((userWeb != null) && (!schema.equalsIgnoreCase(userWeb.getDataSource()))) {
			throw new IllegalArgumentException(
					"schema input(" + schema + ") is not equal to user store:" + userWeb.getDataSource());
		}

		if (validateSchema(schema) == null)
			throw new IllegalArgumentException("Not a valid schema:" + schema);
		schemaThreadLocal.set(schema);
	}

	public void clearLocalThreadSchema() {
		schemaThreadLocal.remove();
	}

	/**
	 * Detaches the table manager so the next getTableManager with forceLoad true builds a new one.
	 * An unregistered name yields a fresh Schema and so returns null.
	 */
	public TableManager releaseTableManager(String schema) {
		if (schema == null)
			return null;
		Schema schemaObj = parseSchema(schema);
		TableManager tableManager = schemaObj.tableManager;
		schemaObj.tableManager = null;
		return tableManager;
	}

	/**
	 * Detaches only the data source. The transaction manager and config built on the old pool stay
	 * on the entry until createDataSource replaces them.
	 */
	public DataSource releaseDataSource(String schema) {
		if (schema == null)
			return null;
		Schema schemaObj = parseSchema(schema);
		DataSource ds = schemaObj.dataSource;
		schemaObj.dataSource = null;
		return ds;
	}

	/**
	 * Live key view of the registry rather than a copy, so later registrations show up in it.
	 */
	public Set<String> getLoadedSchemas() {
		return this.schemas.keySet();
	}

	/**
	 * With forceLoad false nothing is created. A schema not yet loaded is at most registered, so
	 * the result can be null, as in getLocalTableManager.
	 */
	public TableManager getTableManager(String schemaName, boolean forceLoad) {
		if (Validator.isNull(schemaName)) {
			schemaName = this.defaultSchema.name;
		}

		Schema schema = null;
		try {
			schema = prepairSchema(schemaName, forceLoad, forceLoad);
			return schema.tableManager;
		} catch (Exception e) {
			throw new NDSRuntimeException("Fail to load schema " + schemaName, e);
		}
	}

	/**
	 * Copies the entries first. Each getMonitorManager call loads the data source and table
	 * manager of its schema, so this loads every registered schema.
	 */
	public List<MonitorManager> getAllMonitorManagers() {
		return new ArrayList<>(this.schemas.values()).stream().map(schema -> {
			return getMonitorManager(schema.key);
		}).collect(Collectors.toList());
	}

	/**
	 * Ensures the data source and table manager exist, then creates the MonitorManager once per
	 * entry and keeps it.
	 */
	public MonitorManager getMonitorManager(String schemaName) {
		Schema schema = prepairSchema(schemaName, true, true);
		if (schema.monitorManager == null) {
			MonitorManager monitorManager = new MonitorManager();
			monitorManager.reloadObjectActionListeners();
			schema.monitorManager = monitorManager;
		}
		return schema.monitorManager;
	}

	public MonitorManager getLocalMonitorManager() {
		String schema = getLocalThreadSchema();
		return getMonitorManager(schema);
	}

	/**
	 * On a miss, re-reads Redis once and searches again. Returns null if the id is still unknown.
	 */
	public String findSchema(int id) {
		for (Schema schema : this.schemas.values()) {
			if (schema.id == id) {
				return schema.key;
			}
		}
		syncWithRedis();
		for (Schema schema : this.schemas.values()) {
			if (schema.id == id) {
				return schema.key;
			}
		}
		return null;
	}

	/**
	 * A user@host key becomes the user name, with 2, 3 and so on appended until it is unused. If
	 * "app" is taken, the result is "app2", then "app3".
	 */
	private String reviseSchemaKey(String key) {
		String rkey = key;
		if (key.contains("@")) {
			int indx = key.indexOf('@');
			String userName = key.substring(0, indx);
			int cnt = 1;
			rkey = userName;
			while (this.schemas.get(rkey) != null) {
				rkey = userName + ++cnt;
			}
		}
		return rkey;
	}

	/**
	 * Fast path without locking when both the table manager and data source exist. Otherwise the
	 * synchronized loader runs. The default schema takes that path on first use because its
	 * tableManager starts null.
	 */
	private Schema prepairSchema(String schemaName, boolean initDataSource, boolean initTableManager) {
		try {
			if (Validator.isNull(schemaName)) {
				schemaName = this.defaultSchema.name;
			}
			Schema schema = parseSchema(schemaName);
			if ((schema.tableManager != null) && (schema.dataSource != null)) {
				return schema;
			}
			return loadAndInitSchema(schemaName, initDataSource, initTableManager);
		} catch (Exception ex) {
			throw new NDSRuntimeException("Unable to prepare schema for " + schemaName, ex);
		}
	}

	/**
	 * Synchronized on the instance so only one thread builds a schema's objects at a time. Redis
	 * is read first so ids and keys taken by other processes are seen before a new id is chosen. A
	 * new entry is pushed to Redis at once.
	 */
	private synchronized Schema loadAndInitSchema(String schemaName, boolean initDataSource, boolean initTableManager)
			throws Exception {
		syncWithRedis();

		Schema parsed = parseSchema(schemaName);
		schemaName = parsed.key;
		Schema target = this.schemas.get(schemaName);
		if (target == null) {
			// A fixed range rejects any schema that is not registered.
			if (this.isFixedSchemaRange)
				throw new NDSRuntimeException("Schema " + schemaName + " not valid");
			target = parsed;
			target.desc = target.userName;
			target.id = (getMaxSchemaId() + 1);
			target.key = reviseSchemaKey(target.key);
			this.schemas.put(target.key, target);

			try (Jedis jedis = WebUtils.getJedis();) {
				jedis.set("portal:database", toJSONString());
			}
		}

		// The data source must come before the table manager, because the loader is handed
		// target.dataSource.
		if ((target.dataSource == null) && (initDataSource)) {
			createDataSource(target);
		}

		if ((target.tableManager == null) && (initTableManager)) {
			TableManagerLoader tableManagerLoader = new TableManagerLoader();
			target.tableManager = tableManagerLoader.initLoad(schemaName, target.dataSource);
		}

		return target;
	}

	/**
	 * Looks the thread's schema up as a raw map key without parseSchema, so it must be a
	 * registered key or this throws.
	 */
	public void reloadLocalConfig() {
		String schema = getLocalThreadSchema();
		Schema found = this.schemas.get(schema);
		if (found == null) {
			throw new NDSRuntimeException("Not a valid schema:" + schema);
		}
		found.config = ConfigurationManager.createConfigurations(found.dataSource);
	}

	/**
	 * Does nothing when the key is not registered or its data source has not been created.
	 */
	public void reloadConfig(String schema) {
		Schema found = this.schemas.get(schema);
		if ((found == null) || (found.dataSource == null)) {
			log.debug("Not found configs in memory for schema {}", schema);
			return;
		}
		found.config = ConfigurationManager.createConfigurations(found.dataSource);
	}

	public Configurations getDefaultConfig() {
		return this.defaultSchema.config;
	}

	public Configurations getLocalConfig() {
		String schema = getLocalThreadSchema();
		return getConfig(schema);
	}

	public DataSourceTransactionManager getLocalTransactionManager() {
		String schema = getLocalThreadSchema();
		return getTransactionManager(schema);
	}

	public DataSource getLocalDataSource() throws Exception {
		String schema = getLocalThreadSchema();
		return getDataSource(schema);
	}

	public TableManager getLocalTableManager() throws Exception {
		String schema = getLocalThreadSchema();
		return getTableManager(schema, false);
	}

	/**
	 * An empty name gives the default config. Otherwise the data source is ensured, since
	 * createDataSource is what builds a schema's config.
	 */
	public Configurations getConfig(String schemaName) {
		try {
			if (Validator.isNull(schemaName)) {
				return this.defaultSchema.config;
			}
			Schema schema = prepairSchema(schemaName, true, false);
			return schema.config;
		} catch (Exception e) {
			throw new NDSRuntimeException("Fail to init Configurations for schema:" + schemaName, e);
		}
	}

	/**
	 * An empty name gives the default manager. Otherwise the data source is ensured, and that
	 * creates the manager alongside it.
	 */
	public DataSourceTransactionManager getTransactionManager(String schemaName) {
		if (Validator.isNull(schemaName))
			return this.defaultSchema.dataSourceTransactionManager;
		Schema schema = prepairSchema(schemaName, true, false);
		return schema.dataSourceTransactionManager;
	}

	public DataSource getDataSource(String schemaName) {
		if (Validator.isNull(schemaName)) {
			return this.defaultSchema.dataSource;
		}
		Schema schema = prepairSchema(schemaName, true, false);
		return schema.dataSource;
	}

	/**
	 * Builds a pool from DataSourceConfig using the shared property prefix with this schema's
	 * user, url and key. The config reads through the transaction-aware proxy, while the
	 * transaction manager wraps the plain pool. dataSource is assigned last, so a failure earlier
	 * leaves it null and the next call retries.
	 */
	private void createDataSource(Schema schema) throws SQLException {
		long startTime = System.currentTimeMillis();
		log.info("begin createDataSource for schema {}", schema.key);
		DataSourceConfig dsConfig = ResourcesConstant.applicationContext.getBean(DataSourceConfig.class);
		DataSource plainDS = dsConfig.getDruidDataSource(ResourcesConstant.environment,
				"spring.datasource.druid.oracleDB.", schema.userName, schema.url, schema.key);
		DataSource dataSource = transactionProxyDataSource(plainDS);
		long duration = System.currentTimeMillis() - startTime;
		log.info("end createDataSource. time = {}ms, for schema {}", Long.valueOf(duration), schema.key);
		schema.config = ConfigurationManager.createConfigurations(dataSource);
		log.info("created Configurations for schema {}", schema.key);
		schema.dataSourceTransactionManager = new DataSourceTransactionManager(plainDS);
		schema.dataSource = dataSource;
	}

	/**
	 * Returns 0 when only the default is registered. With ids 0, 2 and 5 it returns 5.
	 */
	private int getMaxSchemaId() {
		int maxId = 0;
		for (Schema schema : this.schemas.values()) {
			if (schema.id > maxId)
				maxId = schema.id;
		}
		return maxId;
	}

	/**
	 * An existing proxy is returned as is rather than wrapped twice. Otherwise the wrap lets
	 * connections join Spring-managed transactions on the target.
	 */
	private TransactionAwareDataSourceProxy transactionProxyDataSource(DataSource ds) {
		if (ds instanceof TransactionAwareDataSourceProxy) {
			return (TransactionAwareDataSourceProxy) ds;
		}
		TransactionAwareDataSourceProxy transactionAwareDataSourceProxy = new TransactionAwareDataSourceProxy();
		transactionAwareDataSourceProxy.setTargetDataSource(ds);
		return transactionAwareDataSourceProxy;
	}
}
