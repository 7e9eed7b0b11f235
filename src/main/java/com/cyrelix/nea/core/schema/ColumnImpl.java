/*
 * Holds the metadata of one column and answers the Column queries from it. A column is filled
 * either field by field from an ad_column row by the schema loader or in one step by parse from
 * JSON, and toMetaJSONObject writes the keys parse reads back. References are kept both as objects
 * and as ids; the loader sets only the ids, and init turns them into objects once every table is
 * known. The props are kept as a JSON string and parsed on first use into a cached object, which
 * the format, alerter, alias, security grade and table column lookups read from.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.util.InstancePool;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.PairTable;
import com.cyrelix.nea.util.Tools;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A column of the metadata (a row of ad_column). The type string of ad_column.COLTYPE is held as
 * SQLTypes code, length and scale.
 */
@Getter
public class ColumnImpl implements Column {
	private static final long serialVersionUID = -5215786384474587210L;
	private static final Logger log = LoggerFactory.getLogger(ColumnImpl.class);
	/** name of a column the database has, see {@link #isVirtual()} */
	private static final Pattern PLAIN_NAME = Pattern.compile("[A-Z_][A-Z0-9_$#]*");

	private int id;
	private Table table;
	private String name;
	@Getter(AccessLevel.NONE)
	private String description;
	@Setter
	private String comment;
	@Getter(AccessLevel.NONE)
	private int sqlType;
	@Setter
	private int length;
	@Setter
	private int scale;
	private boolean nullable;
	/** mask of ten '0'/'1' flags, see {@link #isMaskSet(int)} */
	@Setter
	private String mask = "0000000000";
	@Setter
	private int displayOrder;
	@Setter
	private String subTotalMethod;
	@Getter(AccessLevel.NONE)
	private int refTableId = -1;
	@Getter(AccessLevel.NONE)
	private int refColumnId = -1;
	private Table referenceTable;
	private Column referenceColumn;
	private Table objectTable;
	@Setter
	private String obtainManner;
	/**
	 * Set by parse, setLimitValues or setIsValueLimited; getValues answers null unless it is true
	 * and values is present.
	 */
	private boolean isValueLimited;
	private String limitValueGroupName;
	/** value to description of a limited-value column, in order */
	@Getter(AccessLevel.NONE)
	private LinkedHashMap<String, String> values;
	@Setter
	private String defaultValue;
	@Getter(AccessLevel.NONE) @Setter
	private boolean modifiable;
	private String regExpression;
	@Setter
	private String errorMessage;
	@Getter(AccessLevel.NONE) @Setter
	private String valueInterpreter;
	private String filter;
	@Setter
	private DisplaySetting displaySetting;
	private boolean isAlternateKey;
	private boolean isDisplayKey;
	private String sequenceHead;
	@Setter
	private int statSize;
	private boolean isUpperCase;
	private boolean isIndexed;
	private int onDeleteAction = ON_DELETE_NOACTION;
	private boolean securedByUserGroup;
	@Getter(AccessLevel.NONE) @Setter
	private String aliasName;
	@Getter(AccessLevel.NONE)
	private String props;
	@Getter(AccessLevel.NONE)
	private transient JSONObject propsObj;

	/**
	 * @param name    column name; a leading "TABLE." of the own table is dropped
	 * @param sqlType one of the SQLTypes constants
	 */
	public ColumnImpl(int id, TableImpl table, String name, String desc, int sqlType, boolean nullable) {
		this.id = id;
		this.table = table;
		// Only the column name is uppercased before the prefix test, so for a table named C_ORDER
		// the name "c_order.qty" becomes "C_ORDER.QTY" and then "QTY"; a null name becomes the
		// empty string.
		String n = name == null ? "" : name.toUpperCase();
		if (table != null && table.getName() != null && n.startsWith(table.getName() + ".")) {
			n = n.substring(table.getName().length() + 1);
		}
		this.name = n;
		this.description = desc;
		this.sqlType = sqlType;
		// Starts from the type's default length; parse and the loader overwrite it with the length
		// of the parsed type.
		this.length = SQLTypes.getDefaultLength(sqlType);
		this.nullable = nullable;
		this.modifiable = true;
	}

	/**
	 * Gross type (NUMBER, DATE, STRING, DATENUMBER) of a SQLTypes code.
	 */
	public static int toGrossType(int sqlType) {
		// Every code not listed here, including large text and binary types, counts as STRING.
		switch (sqlType) {
		case SQLTypes.TINYINT:
		case SQLTypes.SMALLINT:
		case SQLTypes.INT:
		case SQLTypes.BIGINT:
		case SQLTypes.FLOAT:
		case SQLTypes.DOUBLE:
		case SQLTypes.NUMERIC:
		case SQLTypes.DECIMAL:
			return NUMBER;
		case SQLTypes.DATENUMBER:
			return DATENUMBER;
		case SQLTypes.DATE:
		case SQLTypes.TIMESTAMP:
		case SQLTypes.TIME:
			return DATE;
		default:
			return STRING;
		}
	}

	/**
	 * SQLTypes code of a column of the database type: a NUMBER(8) shown as a date is a DATENUMBER.
	 *
	 * @param displayType ad_column.DISPLAYTYPE, may be null
	 */
	static int toSQLType(SQLType type, String displayType) {
		// Only a NUMERIC of length 8 and scale 0 shown as "date" becomes DATENUMBER; NUMBER(8,2)
		// or NUMBER(10) with the same display type stays NUMERIC. getDBTypeString writes
		// DATENUMBER back with a fixed length 8, so the round trip keeps it.
		if (type.getType() == SQLTypes.NUMERIC && type.getLength() == 8 && type.getScale() == 0
				&& "date".equalsIgnoreCase(displayType))
			return SQLTypes.DATENUMBER;
		return type.getType();
	}

	/**
	 * Builds a column of the table from its JSON form, as written by
	 * {@link #toMetaJSONObject(Locale, Connection)}. A column without id gets -1 (new column).
	 */
	public static ColumnImpl parse(JSONObject jo, TableImpl table) {
		SQLType type;
		try {
			// A missing "type" is read as varchar2(255); an unknown type is not tolerated here and
			// stops the parse with the column name in the message.
			type = TypeConverterFactory.getInstance().getConverter().convert(jo.optString("type", "varchar2(255)"));
		} catch (ConvertException e) {
			throw new NDSRuntimeException("Column " + jo.optString("name") + ": " + e.getMessage(), e);
		}
		String disp = jo.optString("disp", null);
		// getString throws when "name" is missing, while a missing id gives -1 for a column not
		// yet stored.
		ColumnImpl col = new ColumnImpl(jo.optInt("id", -1), table, jo.getString("name"), jo.optString("desc", null),
				toSQLType(type, disp), jo.optBoolean("nullable", true));
		// Overwrites the default length the constructor chose, so a parsed "varchar2(50)" keeps
		// 50.
		col.length = type.getLength();
		col.scale = type.getScale();
		col.comment = jo.optString("comment", null);
		col.displayOrder = jo.optInt("orderno", 0);
		col.subTotalMethod = jo.optString("summethod", null);
		// The JSON defaults differ from the field defaults: a column parsed without "mask" gets
		// every flag set, while one built by the constructor alone has none.
		col.mask = jo.optString("mask", "1111111111");
		col.obtainManner = jo.optString("obtain", "byPage");
		col.defaultValue = jo.optString("default", null);
		col.modifiable = jo.optBoolean("modifiable", true);
		col.regExpression = jo.optString("regexp", null);
		col.errorMessage = jo.optString("errmsg", null);
		col.valueInterpreter = jo.optString("interpreter", null);
		col.filter = jo.optString("filter", null);
		col.isAlternateKey = jo.optBoolean("ak", false);
		col.isDisplayKey = jo.optBoolean("dk", false);
		col.sequenceHead = jo.optString("seq", null);
		col.statSize = jo.optInt("statsize", 0);
		col.isUpperCase = jo.optBoolean("uppercase", false);
		col.isIndexed = jo.optBoolean("indexed", false);
		// A missing or unknown "ondelete" leaves no action, which matches toMetaJSONObject writing
		// nothing for that case.
		col.setOnDeleteAction(jo.optString("ondelete", null));
		JSONObject props = jo.optJSONObject("props");
		// Only the text is kept here; it is parsed on the first getJSONProps call.
		col.setJSONProps(props);
		String lv = jo.optString("lvgroup", null);
		TableManager manager = TableManager.getInstance();
		// The values come from the manager by group name, so the group must already be loaded
		// there; an empty "lvgroup" leaves the column unlimited.
		if (lv != null && !lv.isEmpty()) {
			col.isValueLimited = true;
			col.limitValueGroupName = lv;
			col.values = manager.getLimitValues(lv);
		}
		String refTable = jo.optString("reftable", null);
		if (refTable != null && !refTable.isEmpty()) {
			// When the table is not found, the reference stays null and both ids stay -1; a
			// missing "refcolumn" points the reference at the referenced table's primary key.
			col.referenceTable = manager.findTable(refTable);
			if (col.referenceTable != null) {
				col.refTableId = col.referenceTable.getId();
				String refColumn = jo.optString("refcolumn", null);
				col.referenceColumn = refColumn == null ? col.referenceTable.getPrimaryKey()
						: col.referenceTable.getColumn(refColumn);
				if (col.referenceColumn != null)
					col.refColumnId = col.referenceColumn.getId();
			}
		}
		// Without "disp" the setting is derived from the column itself; otherwise rows, cols and
		// width fall back to 1, 1 and 20.
		col.displaySetting = disp == null ? new DisplaySetting(col)
				: new DisplaySetting(disp, jo.optInt("rows", 1), jo.optInt("cols", 1), jo.optInt("width", 20));
		return col;
	}

	/**
	 * JSON form of the column definition, read back by {@link #parse(JSONObject, TableImpl)}.
	 */
	public JSONObject toMetaJSONObject(Locale locale, Connection conn) {
		JSONObject jo = new JSONObject();
		// putOpt below skips null values, so only set optional fields appear and parse applies its
		// own defaults for the rest.
		jo.put("id", id).put("name", name).put("desc", getDescription(locale)).put("type", getDBTypeString())
				.put("nullable", nullable).put("orderno", displayOrder).put("mask", mask)
				.put("modifiable", modifiable).put("ak", isAlternateKey).put("dk", isDisplayKey)
				.put("statsize", statSize).put("uppercase", isUpperCase).put("indexed", isIndexed);
		jo.putOpt("comment", comment);
		jo.putOpt("summethod", subTotalMethod);
		jo.putOpt("obtain", obtainManner);
		jo.putOpt("default", defaultValue);
		jo.putOpt("regexp", regExpression);
		jo.putOpt("errmsg", errorMessage);
		jo.putOpt("interpreter", valueInterpreter);
		jo.putOpt("filter", filter);
		jo.putOpt("seq", sequenceHead);
		// The group name is written only for a value-limited column, so parse does not turn a
		// stale group name into a limit.
		jo.putOpt("lvgroup", isValueLimited ? limitValueGroupName : null);
		if (referenceTable != null) {
			jo.put("reftable", referenceTable.getName());
			if (referenceColumn != null)
				jo.put("refcolumn", referenceColumn.getName());
		}
		// No action writes nothing, which parse reads back as no action.
		switch (onDeleteAction) {
		case ON_DELETE_SETNULL:
			jo.put("ondelete", "SETNULL");
			break;
		case ON_DELETE_CASCADE:
			jo.put("ondelete", "CASCADE");
			break;
		}
		// Without a display setting no "disp" is written, and parse then derives a default
		// setting.
		if (displaySetting != null) {
			jo.put("disp", displaySetting.getObjectTypeString()).put("rows", displaySetting.getRows())
					.put("cols", displaySetting.getColumns()).put("width", displaySetting.getCharsPerRow());
		}
		jo.putOpt("props", getJSONProps());
		return jo;
	}

	/**
	 * Database type of the column as in ad_column.COLTYPE, e.g. "VARCHAR2(50)", "NUMBER(10,2)".
	 */
	private String getDBTypeString() {
		// Types is indexed by code minus one. For a NUMBER gross type with length 10 and scale 2
		// this gives the name plus "(10,2)", with scale 0 just "(10)".
		String t = SQLTypes.Types[sqlType - 1];
		switch (toGrossType(sqlType)) {
		case NUMBER:
			return t + "(" + length + (scale > 0 ? "," + scale : "") + ")";
		case DATENUMBER:
			return t + "(8)";
		case STRING:
			// CLOB, BLOB and LONGVARCHAR carry no length; other string types get "(length)".
			return (sqlType == SQLTypes.CLOB || sqlType == SQLTypes.BLOB || sqlType == SQLTypes.LONGVARCHAR) ? t
					: t + "(" + length + ")";
		default:
			return t;
		}
	}

	/**
	 * Resolves the references by id once all tables of the manager are loaded.
	 */
	void init(TableManager manager) {
		// Must run after every table and column of the manager is added. A missing or unknown
		// column id falls back to the referenced table's "ID" column.
		if (refTableId > 0) {
			referenceTable = manager.getTable(refTableId);
			referenceColumn = refColumnId > 0 ? manager.getColumn(refColumnId) : null;
			if (referenceColumn == null && referenceTable != null)
				referenceColumn = referenceTable.getColumn("ID");
		}
		// A filter column names its object table in props "table"; anything that is not a string
		// leaves objectTable unset.
		if (displaySetting != null && displaySetting.getObjectType() == DisplaySetting.OBJ_FILTER) {
			Object t = getJSONProp("table");
			if (t instanceof String)
				objectTable = manager.findTable(t);
		}
	}

	/**
	 * Only the ids are stored; the objects are looked up later by init.
	 */
	void setReferenceIds(int refTableId, int refColumnId) {
		this.refTableId = refTableId;
		this.refColumnId = refColumnId;
	}

	@Override
	public String getDescription(Locale locale) {
		return TableManager.translate(description, locale);
	}

	@Override
	public int getType() {
		return toGrossType(sqlType);
	}

	@Override
	public int getSQLType() {
		return sqlType;
	}

	/**
	 * A column whose name is not a plain identifier (e.g. an expression) has no database column.
	 */
	@Override
	public boolean isVirtual() {
		// The constructor has already uppercased the name, so "AMOUNT" or "QTY_2" is a database
		// column while "NVL(QTY,0)" or a name starting with a digit is virtual.
		return !PLAIN_NAME.matcher(name).matches();
	}

	public void setIsUpperCase(boolean isUpperCase) {
		this.isUpperCase = isUpperCase;
	}

	@Override
	public boolean isMaskSet(int position) {
		// A null mask or a position outside it reads as not set; with the all-zero field default
		// every flag is false.
		return mask != null && position >= 0 && position < mask.length() && mask.charAt(position) == '1';
	}

	public boolean getModifiable() {
		return modifiable;
	}

	@Override
	public boolean isModifiable(int action) {
		// ADD checks flag 1 and any other action flag 3; with mask "0100000000" a column may be
		// entered on create but not changed on modify, and modifiable false blocks both.
		return modifiable && isMaskSet(action == ADD ? MASK_CREATE_EDIT : MASK_MODIFY_EDIT);
	}

	public void setReferenceTable(Table referenceTable) {
		this.referenceTable = referenceTable;
		this.refTableId = referenceTable == null ? -1 : referenceTable.getId();
	}

	public void setReferenceColumn(Column referenceColumn) {
		this.referenceColumn = referenceColumn;
		this.refColumnId = referenceColumn == null ? -1 : referenceColumn.getId();
	}

	@Override
	public String getReferenceColumnName() {
		return referenceColumn == null ? null : referenceColumn.getName();
	}

	/**
	 * @return the column of the referenced table the value is matched against (props
	 *         "table_column"), or null
	 */
	@Override
	public String getTableColumnName() {
		Object v = getJSONProp("table_column");
		return v instanceof String ? (String) v : null;
	}

	/**
	 * @param action "SETNULL", "CASCADE", anything else means no action
	 */
	public void setOnDeleteAction(String action) {
		// Compared without case, so "cascade" counts as CASCADE.
		if ("SETNULL".equalsIgnoreCase(action))
			onDeleteAction = ON_DELETE_SETNULL;
		else if ("CASCADE".equalsIgnoreCase(action))
			onDeleteAction = ON_DELETE_CASCADE;
		else
			onDeleteAction = ON_DELETE_NOACTION;
	}

	public void setIsValueLimited(boolean isValueLimited) {
		this.isValueLimited = isValueLimited;
	}

	@Override
	public PairTable getValues(Locale locale) {
		// Builds a new PairTable on each call, keeping the group's order and translating each
		// description for the locale.
		if (!isValueLimited || values == null)
			return null;
		PairTable pt = new PairTable();
		for (Map.Entry<String, String> e : values.entrySet()) {
			pt.put(e.getKey(), TableManager.translate(e.getValue(), locale));
		}
		return pt;
	}

	/**
	 * @param groupName name of the limit value group (ad_limitvalue_group.NAME)
	 * @param values    value to description
	 */
	public void setValues(String groupName, PairTable values) {
		// The group name is stored even when values is null; keys and values are turned into
		// strings with String.valueOf, and isValueLimited is left as it was.
		this.limitValueGroupName = groupName;
		if (values == null) {
			this.values = null;
			return;
		}
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < values.size(); i++) {
			m.put(String.valueOf(values.getKey(i)), String.valueOf(values.getValue(i)));
		}
		this.values = m;
	}

	void setLimitValues(String groupName, LinkedHashMap<String, String> values) {
		// The column is value-limited exactly when a group name is given.
		this.isValueLimited = groupName != null;
		this.limitValueGroupName = groupName;
		this.values = values;
	}

	LinkedHashMap<String, String> getLimitValues() {
		return values;
	}

	public void setRegExpresion(String regExpression) {
		this.regExpression = regExpression;
	}

	/**
	 * @return class name of the ColumnInterpreter of the column (ad_column.INTERPRETER)
	 */
	public String getValueInterpeter() {
		return valueInterpreter;
	}

	void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	public boolean isFilteredByWildcard() {
		// Any '$' in the filter counts, e.g. "ad_client_id=$AD_CLIENT_ID$".
		return filter != null && filter.indexOf('$') >= 0;
	}

	public void setIsAlternateKey(boolean isAlternateKey) {
		this.isAlternateKey = isAlternateKey;
	}

	public void setIsDisplayKey(boolean isDisplayKey) {
		this.isDisplayKey = isDisplayKey;
	}

	void setSequenceHead(String sequenceHead) {
		this.sequenceHead = sequenceHead;
	}

	public void setIsIndexed(boolean isIndexed) {
		this.isIndexed = isIndexed;
	}

	/**
	 * @param orNameIfNull return the column name when no alias is set
	 */
	public String getAliasName(boolean orNameIfNull) {
		// Order of lookup: an alias set with setAliasName, then a non-empty props "alias" string,
		// then the column name or null.
		if (aliasName == null) {
			Object v = getJSONProp("alias");
			if (v instanceof String && !((String) v).isEmpty())
				return (String) v;
			return orNameIfNull ? name : null;
		}
		return aliasName;
	}

	@Override
	public int getSecurityGrade() {
		return Tools.getInt(getJSONProp("sgrade"), 0);
	}

	void setSecuredByUserGroup(boolean securedByUserGroup) {
		this.securedByUserGroup = securedByUserGroup;
	}

	/**
	 * @return the format named by props "format": a DecimalFormat for numbers, a SimpleDateFormat
	 *         for dates; null when none is set
	 */
	@Override
	public Format getFormat() {
		Object f = getJSONProp("format");
		if (!(f instanceof String) || ((String) f).isEmpty())
			return null;
		try {
			// Only the NUMBER gross type gets a DecimalFormat; DATE, DATENUMBER and STRING columns
			// all get a SimpleDateFormat, and a new instance is made on each call so callers never
			// share one.
			return getType() == NUMBER ? new DecimalFormat((String) f) : new SimpleDateFormat((String) f);
		} catch (IllegalArgumentException e) {
			// A pattern the format classes reject is logged and treated as no format.
			log.warn("Bad format {} of column {}", f, name);
			return null;
		}
	}

	/**
	 * @return instance of the ColumnAlerter class named by props "alerter", or null
	 */
	@Override
	public Object getUIAlerter() {
		Object a = getJSONProp("alerter");
		return a instanceof String && !((String) a).isEmpty() ? InstancePool.get((String) a) : null;
	}

	@Override
	public ColumnLink getColumnLink() {
		return new ColumnLink(new int[] { id });
	}

	@Override
	public JSONObject getJSONProps() {
		// Parsed once and cached. Text that is not a JSON object is logged and props is cleared,
		// so it is not parsed again and every later call returns null.
		if (propsObj == null && props != null && !props.trim().isEmpty()) {
			try {
				propsObj = new JSONObject(props);
			} catch (Exception e) {
				log.error("props of column {} is not a json object: {}", name, props);
				props = null;
			}
		}
		return propsObj;
	}

	public void setJSONProps(JSONObject props) {
		// Stored as text; the cached object is dropped so the next read parses the new value.
		this.props = props == null ? null : props.toString();
		this.propsObj = null;
	}

	void setJSONProps(String props) {
		this.props = props;
		this.propsObj = null;
	}

	@Override
	public Object getJSONProp(String name) {
		JSONObject jo = getJSONProps();
		return jo == null ? null : jo.opt(name);
	}

	/**
	 * @return the props as name=value pairs, null when the column has no props
	 */
	@Override
	public Properties getProperties() {
		JSONObject jo = getJSONProps();
		if (jo == null)
			return null;
		Properties p = new Properties();
		for (Iterator<String> it = jo.keys(); it.hasNext();) {
			String k = it.next();
			// Each value is turned into text, so a nested object or array becomes its JSON string.
			p.setProperty(k, String.valueOf(jo.get(k)));
		}
		return p;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ColumnImpl))
			return false;
		ColumnImpl c = (ColumnImpl) o;
		// Two columns are equal when both id and name match; hashCode uses id alone, which equal
		// columns share.
		return id == c.id && name.equals(c.name);
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		// Gives "TABLE.COLUMN", or the bare name when the column has no table.
		return (table == null ? "" : table.getName() + ".") + name;
	}
}
