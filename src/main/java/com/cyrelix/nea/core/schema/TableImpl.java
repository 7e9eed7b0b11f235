/*
 * Describes one metadata table and answers lookups on its columns, keys, action mask, web actions,
 * triggers and JSON props. The loader fills it through define, the setters, addColumn,
 * addRefByTable and addWebAction. Once all tables are loaded, TableManager calls init or link:
 * link resolves the parent and real table ids, sorts the columns, initializes each column and
 * settles the key columns. Ids of -1 mean unset. The props text is kept and parsed lazily into a
 * transient JSONObject, so a copy restored from serialization parses it again on first use.
 */
package com.cyrelix.nea.core.schema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.Getter;
import lombok.Setter;

/**
 * A table of the metadata (a row of ad_table with its columns). Built by {@link DBSchemaLoader2}
 * and linked to the other tables by {@link #init(TableManager)}; the whole graph is serialized into
 * Redis, so every field is Serializable or transient.
 */
public class TableImpl implements Table {
	private static final long serialVersionUID = 2609345728015478311L;
	private static final Logger log = LoggerFactory.getLogger(TableImpl.class);

	/** mask letters, index = action code */
	private static final char[] MASK_LETTERS = { 'Q', 'A', 'D', 'M', 'S', 'U' };

	@Getter
	private int id;
	@Getter @Setter
	private int order;
	@Getter
	private String name;
	@Setter
	private String description;
	private String rowURL;
	private String rowClass;
	@Getter @Setter
	private TableCategory category;
	/**
	 * One flag per action code, in MASK_LETTERS order; isActionEnabled indexes it directly by
	 * action code.
	 */
	private boolean[] mask = new boolean[MASK_LETTERS.length];
	private TriggerHolder triggers;
	@Getter
	private String comment;
	@Getter @Setter
	private String securityDirectory;
	@Getter @Setter
	private int parentTableId = -1;
	@Getter
	private Table parentTable;
	private int realTableId = -1;
	private String realTableName;
	private int primaryKeyId = -1;
	private int alternateKeyId = -1;
	@Getter
	private Column primaryKey;
	@Getter
	private Column alternateKey;
	@Getter
	private Column alternateKey2;
	@Getter
	private String filter;
	@Getter
	private String iconURL;
	@Getter
	private boolean isMenuObject;
	private boolean isBig;
	private boolean isDropdown;
	@Setter
	private Date modifiedDate;
	private String props;
	private transient JSONObject propsObj;
	private ArrayList<Column> columns = new ArrayList<>();
	/**
	 * Keys are upper-case names, matching the trim and upper-casing done by getColumn(String).
	 */
	private HashMap<String, Column> columnsByName = new HashMap<>();
	@Getter
	private ArrayList<RefByTable> refByTables = new ArrayList<>();
	private ArrayList<WebAction> webActions = new ArrayList<>();

	public TableImpl() {
		this.triggers = new TriggerHolder();
	}

	public TableImpl(int id) {
		this();
		this.id = id;
	}

	public TableImpl(int id, int order, String tableName, String desc, String rowURL, String rowClass,
			TableCategory category, boolean[] mask, TriggerHolder trigs, String comment) {
		define(id, order, tableName, desc, rowURL, rowClass, category, mask, trigs, comment);
	}

	/**
	 * Sets the definition read from ad_table, for the table classes that have no full constructor.
	 */
	void define(int id, int order, String tableName, String desc, String rowURL, String rowClass,
			TableCategory category, boolean[] mask, TriggerHolder trigs, String comment) {
		this.id = id;
		this.order = order;
		// Upper-cased so that TableManager's name lookup, which also upper-cases, finds the table.
		this.name = tableName == null ? null : tableName.toUpperCase();
		this.description = desc;
		this.rowURL = rowURL;
		this.rowClass = rowClass;
		this.category = category;
		// Copies at most six flags: a shorter array leaves the later positions as they were, and a
		// longer one has its extra entries ignored.
		if (mask != null)
			System.arraycopy(mask, 0, this.mask, 0, Math.min(mask.length, this.mask.length));
		// A null holder is replaced by an empty one, so getTrigger has something to ask.
		this.triggers = trigs == null ? new TriggerHolder() : trigs;
		this.comment = comment;
	}

	/**
	 * Links the table to the others once every table and column of the manager is loaded: parent
	 * table, real table, key columns; orders the columns and lets them resolve their own links.
	 */
	public void init(TableManager manager) {
		// TableManager.initDB calls this when tables are prepared up front and calls link
		// otherwise; here both do the same work.
		link(manager);
	}

	/**
	 * The linking part of {@link #init(TableManager)}, which subclasses extend with their own
	 * preparation.
	 */
	void link(TableManager manager) {
		// The parent stays null when the id is unset or unknown to the manager.
		if (parentTableId > 0) {
			parentTable = manager.getTable(parentTableId);
		}
		// An unknown real table id leaves realTableName null, so getRealTableName falls back to
		// the table's own name.
		if (realTableId > 0) {
			Table rt = manager.getTable(realTableId);
			realTableName = rt == null ? null : rt.getName();
		}
		// Sorts by display order, then by id to break ties, so columns keep a fixed sequence
		// whatever the load order; the key searches below depend on this order.
		columns.sort(Comparator.comparingInt(Column::getDisplayOrder).thenComparingInt(Column::getId));
		for (Column col : columns) {
			((ColumnImpl) col).init(manager);
		}
		// Overwrites the provisional primary key set by addColumn: an explicit key id wins, else
		// the column named ID.
		primaryKey = primaryKeyId > 0 ? getColumn(primaryKeyId) : getColumn("ID");
		alternateKey = alternateKeyId > 0 ? getColumn(alternateKeyId) : null;
		// Covers both a missing explicit id and an id that matches no column: takes the first
		// column flagged as alternate key, else the primary key itself.
		if (alternateKey == null) {
			alternateKey = columns.stream().filter(c -> ((ColumnImpl) c).isAlternateKey()).findFirst().orElse(primaryKey);
		}
		// Reset first so a repeated link keeps no stale value; then takes the first display-key
		// column that is neither key.
		alternateKey2 = null;
		for (Column col : columns) {
			if (((ColumnImpl) col).isDisplayKey() && col != alternateKey && col != primaryKey) {
				alternateKey2 = col;
				break;
			}
		}
		if (primaryKey == null)
			log.warn("Table {} has no primary key column", name);
	}

	/**
	 * Tables that keep attribute details (size/color matrix) override this.
	 */
	public boolean supportAttributeDetail() {
		return false;
	}

	public void setName(String name) {
		this.name = name == null ? null : name.toUpperCase();
	}

	@Override
	public String getRealTableName() {
		return realTableName != null ? realTableName : name;
	}

	void setRealTableId(int realTableId) {
		this.realTableId = realTableId;
	}

	@Override
	public String getDescription(Locale locale) {
		return TableManager.translate(description, locale);
	}

	void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	/**
	 * @return mask letters of the enabled actions, e.g. "QADM"
	 */
	public String getMask() {
		// Letters come out in MASK_LETTERS order, not in the order they were given.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mask.length; i++) {
			if (mask[i])
				sb.append(MASK_LETTERS[i]);
		}
		return sb.toString();
	}

	/**
	 * @param mask letters of the enabled actions (Q query, A add, D delete, M modify, S submit, U
	 *             audit), e.g. "AMDQ"
	 */
	public void setMask(String mask) {
		this.mask = parseMask(mask);
	}

	/**
	 * Case-insensitive and order-free, and letters outside QADMSU are ignored. For example, "amdq"
	 * becomes AMDQ, which sets Q, A, D and M and leaves S and U false; getMask then returns
	 * "QADM". A null mask disables every action.
	 */
	static boolean[] parseMask(String mask) {
		boolean[] b = new boolean[MASK_LETTERS.length];
		if (mask != null) {
			String m = mask.toUpperCase();
			for (int i = 0; i < MASK_LETTERS.length; i++) {
				b[i] = m.indexOf(MASK_LETTERS[i]) >= 0;
			}
		}
		return b;
	}

	@Override
	public boolean isActionEnabled(int action) {
		// An out-of-range code gives false instead of an exception.
		return action >= 0 && action < mask.length && mask[action];
	}

	public void setIsMenuObject(boolean isMenuObject) {
		this.isMenuObject = isMenuObject;
	}

	public void setIsBig(boolean isBig) {
		this.isBig = isBig;
	}

	public void setIsDropdown(boolean isDropdown) {
		this.isDropdown = isDropdown;
	}

	@Override
	public String getAliasName() {
		Object alias = getJSONProp("alias");
		// Upper-cased so that TableManager.findTable can compare it with an upper-cased search
		// text; a missing, non-string or empty alias gives null.
		return alias instanceof String && !((String) alias).isEmpty() ? ((String) alias).toUpperCase() : null;
	}

	void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	public boolean isAcitveFilterEnabled() {
		// Decided only by whether an ISACTIVE column exists.
		return getColumn("ISACTIVE") != null;
	}

	@Override
	public boolean isAdClientIsolated() {
		return getColumn("AD_CLIENT_ID") != null;
	}

	void setPrimaryKeyId(int primaryKeyId) {
		this.primaryKeyId = primaryKeyId;
	}

	void setAlternateKeyId(int alternateKeyId) {
		this.alternateKeyId = alternateKeyId;
	}

	public void addColumn(ColumnImpl column) {
		columns.add(column);
		// The keys set here are provisional: link recomputes primaryKey and alternateKey after
		// sorting.
		columnsByName.put(column.getName().toUpperCase(), column);
		if (column.isAlternateKey() && alternateKey == null)
			alternateKey = column;
		if ("ID".equalsIgnoreCase(column.getName()) && primaryKey == null)
			primaryKey = column;
	}

	@Override
	public ArrayList<Column> getAllColumns() {
		return columns;
	}

	@Override
	public Column getColumn(String name) {
		if (name == null)
			return null;
		return columnsByName.get(name.trim().toUpperCase());
	}

	@Override
	public Column getColumn(int columnId) {
		// Scans the columns one by one, unlike the map-based name lookup.
		for (Column col : columns) {
			if (col.getId() == columnId)
				return col;
		}
		return null;
	}

	@Override
	public ArrayList<Column> getColumns(int[] masks, boolean includeUIController, int securityGrade) {
		ArrayList<Column> al = new ArrayList<>();
		for (Column col : columns) {
			// Columns above the caller's grade are dropped before the mask test.
			if (col.getSecurityGrade() > securityGrade)
				continue;
			// A column with no display setting is never treated as a UI controller.
			if (!includeUIController && col.getDisplaySetting() != null && col.getDisplaySetting().isUIController())
				continue;
			// A column is kept when any listed position is set, and the break adds it only once.
			// For example, masks {0, 2} keep a column with only position 2 set. An empty masks
			// array returns no columns.
			for (int m : masks) {
				if (col.isMaskSet(m)) {
					al.add(col);
					break;
				}
			}
		}
		return al;
	}

	@Override
	public List<Column> getIndexedColumns() {
		return columns.stream().filter(c -> ((ColumnImpl) c).isIndexed()).collect(Collectors.toList());
	}

	void addRefByTable(RefByTable rbt) {
		refByTables.add(rbt);
	}

	@Override
	public List<WebAction> getWebActions(WebAction.DisplayTypeEnum displayType) {
		// Matches the enum exactly, so a null displayType yields only actions whose display type
		// is null.
		return webActions.stream().filter(w -> w.getDisplayType() == displayType).collect(Collectors.toList());
	}

	void addWebAction(WebAction action) {
		webActions.add(action);
	}

	@Override
	public TriggerHolder.VersionedTrigger getTrigger(String event) {
		return triggers == null ? null : triggers.getTrigger(event);
	}

	/**
	 * @return the props (ad_table.PROPS) as JSON, null when the table has none
	 */
	@Override
	public JSONObject getJSONProps() {
		// Parsed once and cached; on bad JSON the text is dropped, so later calls return null
		// without parsing or logging again.
		if (propsObj == null && props != null && !props.trim().isEmpty()) {
			try {
				propsObj = new JSONObject(props);
			} catch (Exception e) {
				log.error("props of table {} is not a json object: {}", name, props);
				props = null;
			}
		}
		return propsObj;
	}

	void setJSONProps(String props) {
		this.props = props;
		// Clears the cache so that the next getJSONProps parses the new text.
		this.propsObj = null;
	}

	@Override
	public Object getJSONProp(String name) {
		JSONObject jo = getJSONProps();
		return jo == null ? null : jo.opt(name);
	}

	@Override
	public Object getJSONProp(String name, Object defaultValue) {
		Object v = getJSONProp(name);
		// A JSON null counts as missing and yields the default.
		return v == null || JSONObject.NULL.equals(v) ? defaultValue : v;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof TableImpl))
			return false;
		TableImpl t = (TableImpl) o;
		// Two tables are equal when they share the id and the upper-cased name.
		return id == t.id && (name == null ? t.name == null : name.equals(t.name));
	}

	@Override
	public int hashCode() {
		// Uses the id alone, which stays consistent with equals because equal tables share an id.
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
