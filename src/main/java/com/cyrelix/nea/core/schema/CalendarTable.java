/*
 * Extends Table with calendar settings: start and end date and time columns, a description column,
 * CSS text and a system flag.
 */
package com.cyrelix.nea.core.schema;

public interface CalendarTable extends Table
{
	public Column calendarStartDateColumn();

	public Column calendarStartTimeColumn();

	public Column calendarEndDateColumn();

	public Column calendarEndTimeColumn();

	public Column calendarDescriptionColumn();

	public String calendarCss();

	public boolean isCalendarSystem();
}
