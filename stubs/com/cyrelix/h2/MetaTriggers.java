package com.cyrelix.h2;

import java.sql.Connection;

/**
 * Stands in, on H2 (MODE=Oracle), for the Oracle stored procedures of the product's schema that
 * AD_COLUMN names as its triggers (AD_TABLE.TRIG_AC / TRIG_AM of AD_COLUMN): ad_column_ac(id) after a
 * column row is inserted and ad_column_am(id) after it is modified, called by the code that writes
 * AD_COLUMN rows (cn.lannolin.leap.meta.TableBuilder) through QueryEngine.executeStoredProcedure.
 * They are registered by db/schema.sql as <code>CREATE ALIAS ... FOR "com.cyrelix.h2.MetaTriggers.method"</code>.
 * The Oracle procedures maintain the product's own schema objects from the column row; this database
 * has none of them, so the stand-ins accept the call and change nothing.
 */
public class MetaTriggers {

	private MetaTriggers() {
	}

	/** ad_column_ac(column id) */
	public static void adColumnAc(Connection conn, int columnId) {
	}

	/** ad_column_am(column id) */
	public static void adColumnAm(Connection conn, int columnId) {
	}
}
