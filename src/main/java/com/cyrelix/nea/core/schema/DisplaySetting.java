package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import lombok.Getter;

/**
 * How a column is shown on the UI: the widget (ad_column.DISPLAYTYPE) and its size
 * (DISPLAYROWS, DISPLAYCOLS, DISPLAYWIDTH).
 */
@Getter
public class DisplaySetting implements Serializable {
	private static final long serialVersionUID = 3161640263914734592L;

	/**
	 * Each OBJ_ code is the index of its name in TYPE_NAMES, so codes and names must be kept in
	 * the same order.
	 */
	public static final int OBJ_TEXT = 0;
	public static final int OBJ_TEXTAREA = 1;
	public static final int OBJ_SELECT = 2;
	public static final int OBJ_DATE = 3;
	public static final int OBJ_DATETIME = 4;
	public static final int OBJ_CHECK = 5;
	public static final int OBJ_HR = 6;
	public static final int OBJ_BLANK = 7;
	public static final int OBJ_FILE = 8;
	public static final int OBJ_IMAGE = 9;
	public static final int OBJ_BUTTON = 10;
	public static final int OBJ_CLOB = 11;
	/** a filter expression on another table, that table named in the column props "table" */
	public static final int OBJ_FILTER = 12;

	/** DISPLAYTYPE value of each object type, index = type */
	private static final String[] TYPE_NAMES = { "text", "textarea", "select", "date", "datetime", "check", "hr",
			"blank", "file", "image", "button", "clob", "filter" };

	private int objectType;
	private int rows = 1;
	private int columns = 1;
	private int charsPerRow = 20;

	/**
	 * @param type DISPLAYTYPE name such as "text" or "hr"; unknown names are shown as text
	 */
	public DisplaySetting(String type) {
		this.objectType = parseObjectType(type);
	}

	public DisplaySetting(String type, int rows, int columns, int charsPerRow) {
		this.objectType = parseObjectType(type);
		// Sizes of zero or less fall back to the field defaults of 1, 1 and 20.
		this.rows = rows > 0 ? rows : 1;
		this.columns = columns > 0 ? columns : 1;
		this.charsPerRow = charsPerRow > 0 ? charsPerRow : 20;
	}

	/**
	 * Default display of a column from its type: limited values as select (check for a Y/N
	 * column), dates as date/datetime, long strings as textarea, others as text.
	 */
	public DisplaySetting(ColumnImpl col) {
		int sqlType = col.getSQLType();
		if (col.isValueLimited()) {
			// A limited CHAR of length 1 becomes a checkbox; every other limited column becomes a
			// select.
			objectType = (sqlType == SQLTypes.CHAR && col.getLength() == 1) ? OBJ_CHECK : OBJ_SELECT;
		} else if (sqlType == SQLTypes.TIMESTAMP) {
			objectType = OBJ_DATETIME;
		} else if (sqlType == SQLTypes.DATE || sqlType == SQLTypes.DATENUMBER) {
			objectType = OBJ_DATE;
		} else if (sqlType == SQLTypes.CLOB || sqlType == SQLTypes.LONGVARCHAR) {
			objectType = OBJ_CLOB;
		} else if (sqlType == SQLTypes.VARCHAR && col.getLength() > 255) {
			objectType = OBJ_TEXTAREA;
		} else {
			objectType = OBJ_TEXT;
		}
		if (objectType == OBJ_TEXTAREA || objectType == OBJ_CLOB) {
			rows = 4;
			columns = 2;
			charsPerRow = 60;
		} else {
			rows = 1;
			columns = 1;
			// The width follows short columns only: length 8 gives 8, while length 0 or 100 gives
			// 20.
			charsPerRow = col.getLength() > 0 && col.getLength() < 20 ? col.getLength() : 20;
		}
	}

	/**
	 * The match ignores case and surrounding spaces, e.g. " Select " gives 2. Null or an unknown
	 * name gives OBJ_TEXT.
	 */
	private static int parseObjectType(String type) {
		if (type != null) {
			for (int i = 0; i < TYPE_NAMES.length; i++) {
				if (TYPE_NAMES[i].equalsIgnoreCase(type.trim()))
					return i;
			}
		}
		return OBJ_TEXT;
	}

	public String getObjectTypeString() {
		// objectType is always a valid index here, since it is only set from parseObjectType or
		// the OBJ_ constants.
		return TYPE_NAMES[objectType];
	}

	/**
	 * Separators, blanks and buttons only shape the form; they hold no data of their own.
	 */
	public boolean isUIController() {
		return objectType == OBJ_HR || objectType == OBJ_BLANK || objectType == OBJ_BUTTON;
	}
}
