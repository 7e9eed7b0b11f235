package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the values of one column for every row of a request (see DirectColumnObtain). In
 * best-effort mode a bad value marks its row invalid, with the reason, instead of stopping the
 * whole request; the invalid rows and the reasons are then read with {@link #getInvalidRows()} and
 * {@link #getInvalids()}.
 */
public abstract class ColumnObtain {
	/**
	 * Named after the concrete subclass through getClass(), not after ColumnObtain.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * kind of an invalid value
	 */
	public enum InvalidEnum {
		/** not a number or not a valid text */
		CONVERT,
		/** not one of the column's values, or not found in the referenced table */
		LIMITED,
		/** longer than the column */
		STRLENGTH,
		/** not a date */
		DATECONVERT
	}

	/**
	 * collect errors per row instead of throwing at the first one
	 */
	protected boolean isBestEffort = false;

	/**
	 * connection the value checks run on
	 */
	protected Connection conn;

	/**
	 * row index to the message of its first error
	 */
	private final TreeMap<Integer, String> invalidRows = new TreeMap<>();

	/**
	 * errors as {row, kind, message}
	 */
	private final List<Object[]> invalids = new ArrayList<>();

	/**
	 * @param length number of rows
	 * @return a Vector holding one array of length values, typed after the column
	 */
	public abstract Vector getColumnValue(DefaultWebEvent event, Table table, Column col, int length)
			throws NDSException, RemoteException;

	/**
	 * Set before getColumnValue; the mode is read as each value is checked.
	 */
	public void setBestEffort(boolean bestEffort) {
		this.isBestEffort = bestEffort;
	}

	/**
	 * The connection is used here but never closed.
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public boolean isInvalidRow(int row) {
		return invalidRows.containsKey(row);
	}

	/**
	 * Marks the row invalid; the first message of a row is kept.
	 */
	public void setRowInvalid(int row, String message) {
		// putIfAbsent keeps the first message: a row failing a CONVERT check then a LIMITED one
		// keeps the CONVERT message, while invalids holds both.
		invalidRows.putIfAbsent(row, message);
	}

	public void addInvalid(int row, InvalidEnum type, String message) {
		// A row appears here once per error, unlike invalidRows, which holds each row once.
		invalids.add(new Object[] { row, type, message });
	}

	/**
	 * @return row index to the message of its first error, in row order
	 */
	public Map<Integer, String> getInvalidRows() {
		// A TreeMap, so the rows come in ascending order; the view is read-only and shows later
		// marks.
		return Collections.unmodifiableMap(invalidRows);
	}

	/**
	 * @return the errors as {Integer row, InvalidEnum kind, String message}, in the order found
	 */
	public List<Object[]> getInvalids() {
		// A read-only view of the live list, so later errors show through.
		return Collections.unmodifiableList(invalids);
	}

	/**
	 * A column that may not be null needs a value: in best-effort mode the row is marked invalid,
	 * otherwise an NDSException is thrown.
	 */
	public void isValueNull(String value, Column col, int row) throws NDSException {
		// Nullable columns accept an empty value without any mark.
		if (Validator.isNull(value) && !col.isNullable()) {
			// The message uses the column's Chinese description whatever the user's locale.
			String msg = col.getDescription(Locale.CHINA) + "不能为空";
			if (isBestEffort) {
				setRowInvalid(row, msg);
				// An empty value is recorded under CONVERT, there being no separate kind for it.
				addInvalid(row, InvalidEnum.CONVERT, msg);
			} else {
				// In strict mode the first empty value throws, leaving later rows unchecked.
				throw new NDSException(msg);
			}
		}
	}
}
