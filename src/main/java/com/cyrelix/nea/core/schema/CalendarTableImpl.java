/*
 * Implements CalendarTable by resolving its calendar columns from the "calendar" object inside the
 * table's JSON properties. init must be called before the accessors; until then they return null,
 * or false for isCalendarSystem. The description and start-date columns are mandatory, and init
 * throws NDSException when the props, the calendar object or either of these columns is missing.
 * The start-time, end-date and end-time columns may resolve to null.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.util.NDSException;

import org.json.JSONObject;

public class CalendarTableImpl extends TableImpl implements CalendarTable
{
	private static final long serialVersionUID = 1874731191688075073L;
	/**
	 * These column fields are filled by init and stay null until it runs.
	 */
	private Column st;
	private Column sd;
	private Column ed;
	private Column et;
	private Column desc;
	private boolean isSystem;
	private String css;

	public CalendarTableImpl(int id, int order, String tableName, String desc, String rowURL, String rowClass,
			TableCategory category, boolean[] mask, TriggerHolder trigs, String comment)
	{
		super(id, order, tableName, desc, rowURL, rowClass, category, mask, trigs, comment);
	}

	public CalendarTableImpl()
	{
		super();
	}

	public CalendarTableImpl(int id)
	{
		super(id);
	}

	public void init() throws NDSException
	{
		JSONObject obj = getJSONProps();
		if (obj == null)
			throw new NDSException("table " + getName() + " is not a valid calendar table: no props");
		obj = obj.optJSONObject("calendar");
		if (obj == null)
			throw new NDSException("table " + getName() + " is not a valid calendar table: no calendar props");
		String name = null;
		name = obj.optString("desc");
		desc = this.getColumn(name);
		if (desc == null)
			throw new NDSException("desc column " + name + " not found in calendar table " + getName());

		name = obj.optString("sd");
		sd = this.getColumn(name);
		if (sd == null)
			throw new NDSException("sd column " + name + " not found in calendar table " + getName());

		// From here on lookups are not checked, so each of the remaining columns may be null after
		// a successful init.
		name = obj.optString("st");
		st = this.getColumn(name);// the time is special, allow null

		// End date and end time are optional too, so callers of calendarEndDateColumn and
		// calendarEndTimeColumn must handle null.
		name = obj.optString("ed");
		ed = this.getColumn(name);

		name = obj.optString("et");
		et = this.getColumn(name);

		// An absent or null "system" gives false and an absent or null "css" gives an empty
		// string, so calendarCss does not return null after init.
		isSystem = obj.optBoolean("system", false);
		css = obj.optString("css", "");

	}

	public String calendarCss()
	{
		return css;
	}

	public boolean isCalendarSystem()
	{
		return isSystem;
	}

	public Column calendarStartDateColumn()
	{
		return sd;
	}

	public Column calendarStartTimeColumn()
	{
		return st;
	}

	public Column calendarEndDateColumn()
	{
		return ed;
	}

	public Column calendarEndTimeColumn()
	{
		return et;
	}

	public Column calendarDescriptionColumn()
	{
		return desc;
	}
}
