package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.util.InstancePool;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.ColumnInterpreter;
import com.cyrelix.nea.util.NDSException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.Getter;

/**
 * The metadata of one schema: tables, columns, categories, subsystems, actions and limit values,
 * loaded from the ad_* tables by {@link DBSchemaLoader2}. One instance per schema is held by
 * {@link Database}; the loaded graph is Java-serialized into Redis by {@link TableManagerLoader}.
 */
public class TableManager implements Serializable {
	private static final long serialVersionUID = -4044329779931153542L;
	private static final Logger log = LoggerFactory.getLogger(TableManager.class);

	/**
	 * Used when translate gets a null locale, and for findTable by description.
	 */
	private static final Locale DEFAULT_SYS_LOCALE = Locale.SIMPLIFIED_CHINESE;
	/**
	 * Whole-string digits, which findTable takes as an id. A digit string beyond int range makes
	 * Integer.parseInt throw.
	 */
	private static final Pattern DIGITS = Pattern.compile("\\d+");

	@Getter
	private String schemaName;
	/** when the metadata was read from the database (ms) */
	@Getter
	private long loadTime;
	@Getter
	private boolean initialized;
	private ArrayList<Table> tables = new ArrayList<>();
	private HashMap<Integer, Table> tablesById = new HashMap<>();
	/**
	 * Keyed by upper-case name.
	 */
	private HashMap<String, Table> tablesByName = new HashMap<>();
	private HashMap<Integer, Column> columnsById = new HashMap<>();
	@Getter
	private ArrayList<SubSystem> subSystems = new ArrayList<>();
	private ArrayList<TableCategory> tableCategories = new ArrayList<>();
	private HashMap<Integer, WebAction> webActions = new HashMap<>();
	private HashMap<String, Integer> limitValueGroupIds = new HashMap<>();
	private HashMap<String, LinkedHashMap<String, String>> limitValueGroups = new HashMap<>();

	/**
	 * Not serialized, so a manager read back from Redis starts without listeners.
	 */
	private transient List<SchemaListener> listeners;
	/**
	 * Not serialized; filled lazily, once per column.
	 */
	private transient Map<Integer, ColumnInterpreter> interpreters;

	public TableManager(String schema) {
		this.schemaName = schema;
	}

	/**
	 * @return the metadata of the schema the current thread works on (the session user's data
	 *         source, the thread's schema, or "main")
	 */
	public static TableManager getInstance() {
		Database db = Database.getInstance();
		return db.getTableManager(db.getLocalThreadSchema(), true);
	}

	public static TableManager getInstance(String schema) {
		return Database.getInstance().getTableManager(schema, true);
	}

	public static Locale getDefaultSysLocale() {
		return DEFAULT_SYS_LOCALE;
	}

	/**
	 * Descriptions may hold @key@ message tokens, which are translated to the locale.
	 */
	static String translate(String desc, Locale locale) {
		// Only text containing '@' goes to MessagesHolder; null stays null.
		if (desc == null || desc.indexOf('@') < 0)
			return desc;
		return MessagesHolder.getInstance().translateMessage(desc, locale == null ? DEFAULT_SYS_LOCALE : locale);
	}

	/**
	 * Loads the whole metadata from the ad_* tables of the connection's schema.
	 *
	 * @param props      the "schema" configurations of the application (not read by the loader)
	 * @param initTables true to prepare every table now (SQL tables parse their SQL, calendar
	 *                   tables find their columns), false to only link them, SQL tables then
	 *                   prepare themselves on first use
	 */
	public void initDB(Properties props, boolean initTables, Connection conn) throws SQLException {
		long start = System.currentTimeMillis();
		// If the loader throws, initialized stays false. It becomes true before the tables are
		// linked.
		initialized = false;
		new DBSchemaLoader2().load(this, conn);
		initialized = true;
		// A failing table is logged and skipped, so the other tables still load. Errors still
		// propagate.
		for (Table table : tables) {
			TableImpl ti = (TableImpl) table;
			try {
				if (initTables)
					ti.init(this);
				else
					ti.link(this);
				// Calendar tables also run their own init() when initTables is false.
				if (ti instanceof CalendarTableImpl)
					((CalendarTableImpl) ti).init();
			} catch (NDSException | RuntimeException e) {
				log.error("Fail to init table {} of schema {}", ti.getName(), schemaName, e);
			}
		}
		// Records when the load started, not when it ended.
		loadTime = start;
		log.info("Loaded schema {}: {} tables, {} columns in {} ms", schemaName, tables.size(), columnsById.size(),
				System.currentTimeMillis() - start);
	}

	// ---- used by DBSchemaLoader2 while loading ----

	void addSubSystem(SubSystem ss) {
		subSystems.add(ss);
	}

	void addTableCategory(TableCategory tc) {
		tableCategories.add(tc);
	}

	void addTable(Table table) {
		tables.add(table);
		tablesById.put(table.getId(), table);
		// getName must not be null. A later table of the same name replaces the map entry, but
		// both stay in the list.
		tablesByName.put(table.getName().toUpperCase(), table);
	}

	void addColumn(Column column) {
		columnsById.put(column.getId(), column);
	}

	void addWebAction(WebAction action) {
		webActions.put(action.getId(), action);
	}

	void addLimitValueGroup(int id, String name, LinkedHashMap<String, String> values) {
		limitValueGroupIds.put(name, id);
		limitValueGroups.put(name, values);
	}

	/**
	 * @return value to description of the limit value group, null if there is no such group
	 */
	LinkedHashMap<String, String> getLimitValues(String groupName) {
		return limitValueGroups.get(groupName);
	}

	/**
	 * Takes over the content of a newly loaded manager, so that everyone holding this instance
	 * (the schema holder of Database) sees the new metadata, and tells the schema listeners.
	 */
	public void replacePublicInstance(TableManager tm) {
		// Fields are copied into this instance, so holders of the reference keep it and see the
		// new metadata.
		synchronized (this) {
			this.schemaName = tm.schemaName;
			this.loadTime = tm.loadTime;
			this.tables = tm.tables;
			this.tablesById = tm.tablesById;
			this.tablesByName = tm.tablesByName;
			this.columnsById = tm.columnsById;
			this.subSystems = tm.subSystems;
			this.tableCategories = tm.tableCategories;
			this.webActions = tm.webActions;
			this.limitValueGroupIds = tm.limitValueGroupIds;
			this.limitValueGroups = tm.limitValueGroups;
			this.initialized = tm.initialized;
			// Cached interpreters belong to the old columns, so they are dropped.
			this.interpreters = null;
		}
		// Listeners run outside the lock; a failing listener is logged and the rest still run.
		if (listeners != null) {
			for (SchemaListener l : listeners) {
				try {
					l.schemaChanged();
				} catch (Throwable t) {
					log.error("Fail to notify schema listener {}", l, t);
				}
			}
		}
	}

	public void addSchemaListener(SchemaListener listener) {
		synchronized (this) {
			// Created under the lock so two threads cannot make two lists. CopyOnWriteArrayList
			// lets notification iterate while listeners are added.
			if (listeners == null)
				listeners = new CopyOnWriteArrayList<>();
		}
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	// ---- tables ----

	public Table getTable(int id) {
		return tablesById.get(id);
	}

	/**
	 * @param name table name, any case
	 */
	public Table getTable(String name) {
		return name == null ? null : tablesByName.get(name.trim().toUpperCase());
	}

	/**
	 * Finds a table by id (number or numeric string), name, or alias name.
	 */
	public Table findTable(Object nameOrId) {
		if (nameOrId == null)
			return null;
		// The number is truncated by intValue, e.g. 5.9 finds table 5.
		if (nameOrId instanceof Number)
			return getTable(((Number) nameOrId).intValue());
		String s = nameOrId.toString().trim();
		if (s.isEmpty())
			return null;
		// All-digit text is looked up only as an id, never as a name or alias.
		if (DIGITS.matcher(s).matches())
			return getTable(Integer.parseInt(s));
		Table table = getTable(s);
		// Aliases are tried only when no name matches; the first in load order wins.
		if (table == null) {
			String upper = s.toUpperCase();
			for (Table t : tables) {
				if (upper.equals(t.getAliasName()))
					return t;
			}
		}
		return table;
	}

	/**
	 * Same as {@link #findTable(Object)}, and when nothing matches and byDescription is true, the
	 * table whose description (default locale) equals the text.
	 */
	public Table findTable(String nameOrId, boolean byDescription) {
		Table table = findTable(nameOrId);
		// Exact match on the trimmed text against the default-locale description.
		if (table == null && byDescription && nameOrId != null) {
			String s = nameOrId.trim();
			for (Table t : tables) {
				if (s.equals(t.getDescription(DEFAULT_SYS_LOCALE)))
					return t;
			}
		}
		return table;
	}

	/**
	 * @return all tables, in menu order
	 */
	public List<Table> getAllTables() {
		// A read-only view of the current list. After replacePublicInstance it still shows the old
		// tables.
		return Collections.unmodifiableList(tables);
	}

	public List<TableCategory> getTableCategories() {
		// The list itself, not a copy.
		return tableCategories;
	}

	public WebAction getWebAction(int id) {
		return webActions.get(id);
	}

	// ---- columns ----

	public Column getColumn(int id) {
		return columnsById.get(id);
	}

	/**
	 * @param tableAndColumn "TABLE.COLUMN", any case
	 */
	public Column getColumn(String tableAndColumn) {
		if (tableAndColumn == null)
			return null;
		// Split at the first dot, e.g. "A.B.C" means table "A", column "B.C".
		int idx = tableAndColumn.indexOf('.');
		if (idx < 0)
			return null;
		return getColumn(tableAndColumn.substring(0, idx), tableAndColumn.substring(idx + 1));
	}

	public Column getColumn(String tableName, String columnName) {
		Table table = getTable(tableName);
		return table == null ? null : table.getColumn(columnName);
	}

	/**
	 * @return the first column of itemTable that refers to masterTable, or null
	 */
	public Column getRefColumn(Table masterTable, Table itemTable) {
		if (masterTable == null || itemTable == null)
			return null;
		for (Column col : itemTable.getAllColumns()) {
			// The first matching column in the item table's column order.
			if (masterTable.equals(col.getReferenceTable()))
				return col;
		}
		return null;
	}

	/**
	 * Columns of the table's unique index, named in the table props "udx" (a JSON array of column
	 * names); without it, the alternate key when useAKIfNotSet is true, else none.
	 */
	public List<Column> getUniqueIndexColumns(Table table, boolean useAKIfNotSet) {
		List<Column> list = new ArrayList<>();
		Object udx = table.getJSONProp("udx");
		// Names in "udx" that match no column are skipped. An empty array gives an empty list,
		// even when useAKIfNotSet is true.
		if (udx instanceof JSONArray) {
			JSONArray ja = (JSONArray) udx;
			for (int i = 0; i < ja.length(); i++) {
				Column col = table.getColumn(ja.optString(i));
				if (col != null)
					list.add(col);
			}
		} else if (useAKIfNotSet && table.getAlternateKey() != null) {
			list.add(table.getAlternateKey());
		}
		return list;
	}

	/**
	 * @return the interpreter named by the column's ad_column.INTERPRETER, null if none
	 */
	public ColumnInterpreter getColumnInterpreter(int columnId) {
		Column col = getColumn(columnId);
		if (!(col instanceof ColumnImpl))
			return null;
		String className = ((ColumnImpl) col).getValueInterpeter();
		if (className == null || className.trim().isEmpty())
			return null;
		// Created under the lock so that only one map is made.
		synchronized (this) {
			if (interpreters == null)
				interpreters = new ConcurrentHashMap<>();
		}
		// Cached per column id, so InstancePool is asked once per column; a null result is not
		// cached.
		return interpreters.computeIfAbsent(columnId, k -> (ColumnInterpreter) InstancePool.get(className.trim()));
	}

	// ---- limit values ----

	/**
	 * @return id of the limit value group, -1 if there is none of that name
	 */
	public int getLimitValueGroupId(String groupName) {
		// The group name must match exactly, including case.
		Integer id = groupName == null ? null : limitValueGroupIds.get(groupName);
		return id == null ? -1 : id;
	}

	private LinkedHashMap<String, String> getColumnValues(int columnId) {
		Column col = getColumn(columnId);
		// Only value-limited ColumnImpl columns have values.
		if (col instanceof ColumnImpl && col.isValueLimited())
			return ((ColumnImpl) col).getLimitValues();
		return null;
	}

	/**
	 * @return description of a limited value of the column; the value itself when it has none
	 */
	public String getColumnValueDescription(int columnId, String value, Locale locale) {
		LinkedHashMap<String, String> values = getColumnValues(columnId);
		if (values == null || value == null)
			return value;
		String desc = values.get(value);
		// Values match exactly, while the description is translated to the locale.
		return desc == null ? value : translate(desc, locale);
	}

	/**
	 * @return the limited value whose description is given, null if none
	 */
	public String getColumnValueByDescription(int columnId, String description, Locale locale) {
		LinkedHashMap<String, String> values = getColumnValues(columnId);
		if (values == null || description == null)
			return null;
		for (Map.Entry<String, String> e : values.entrySet()) {
			// The first value in group order whose translated description matches wins.
			if (description.equals(translate(e.getValue(), locale)))
				return e.getKey();
		}
		return null;
	}

	/**
	 * @return the text when it is a limited value of the column, else the value whose description
	 *         it is, null if neither
	 */
	public String getColumnValueByValueOrDesc(int columnId, String valueOrDesc, Locale locale) {
		LinkedHashMap<String, String> values = getColumnValues(columnId);
		if (values == null || valueOrDesc == null)
			return null;
		// A value match wins, even when the text is also another value's description.
		if (values.containsKey(valueOrDesc))
			return valueOrDesc;
		return getColumnValueByDescription(columnId, valueOrDesc, locale);
	}
}
