/*
 * Subclass of java.sql.Date that is built from, and printed as, text in the format of QueryUtils'
 * shared dateTimeSecondDashFormatter, and that can be turned into a Timestamp.
 */
package com.cyrelix.nea.core.db.oracle;

import com.cyrelix.nea.core.query.QueryUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;

public class QDate extends Date {
	private static final long serialVersionUID = -3277956891941591093L;

	public QDate(long date) {
		super(date);
	}

	public QDate(String dateStr) throws ParseException {
		super(QueryUtils.dateTimeSecondDashFormatter.get().parse(dateStr).getTime());
	}

	public String toString() {
		return QueryUtils.dateTimeSecondDashFormatter.get().format(this);
	}

	public Timestamp toTimestamp() {
		return new Timestamp(this.getTime());
	}
}
