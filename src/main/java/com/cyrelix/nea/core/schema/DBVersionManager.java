/*
 * Brings the database schema up to date by adding five columns to existing tables when they are
 * missing, and by registering each one in the ad_column metadata table. upgrade takes the shared
 * QueryEngine and one connection, stores both in fields, and calls checkColumn for each table and
 * column pair in a fixed order. checkColumn reads Oracle's USER_TAB_COLUMNS view to decide whether
 * to run the ALTER TABLE statement. It then checks ad_column separately to decide whether to run
 * the metadata insert. Both steps skip work already done, so upgrade can be run again.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.query.QueryEngine;

import java.sql.Connection;

public class DBVersionManager {
	/**
	 * Assigned by upgrade and read by checkColumn, so checkColumn works only after upgrade has set
	 * it.
	 */
	private QueryEngine engine;

	public void upgrade() throws Exception {
		engine = QueryEngine.getInstance();
		// Kept in the conn field so every checkColumn call runs on this same connection.
		conn = engine.getConnection();
		// The checks run in sequence; an exception from one skips the rest, and a later run picks
		// up where it stopped.
		try {
			checkColumn("ad_action", "usertrans", ad_action_usertrans_db,
					ad_action_usertrans_ad);
			checkColumn("ad_action", "props", ad_action_props_db,
					ad_action_props_ad);
			checkColumn("au_phase", "allowedit", au_phase_allowedit_db,
					au_phase_allowedit_ad);
			checkColumn("ad_table", "iconurl", ad_table_iconurl_db,
					ad_table_iconurl_ad);
			checkColumn("users", "isdebug", users_isdebug_db,
					users_isdebug_ad);
		} finally {
			try {
				// Failures from close are swallowed so they cannot replace an exception thrown by
				// the checks.
				conn.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Adds the physical column if the database table lacks it, then registers
	 * it in ad_column if no metadata entry exists yet.
	 */
	private void checkColumn(String table, String column, String sqlForDBColumn,
			String sqlForAdColumn) throws Exception {
		int cnt = 0;
		// USER_TAB_COLUMNS holds unquoted identifiers in upper case, so both names are upper-cased
		// first; for example ("ad_action", "props") is looked up as AD_ACTION and PROPS.
		cnt = engine
				.doQueryInt(
						"select count(*) from USER_TAB_COLUMNS where table_name=? and column_name=?",
						new Object[] { table.toUpperCase(),
								column.toUpperCase() }, conn);
		// A count of 0 means the physical column is absent, so the DDL runs with no bind
		// parameters.
		if (cnt == 0) {
			engine.executeUpdate(sqlForDBColumn, null, conn);
		}

		// Metadata rows are named TABLE.COLUMN in upper case, for example AD_ACTION.USERTRANS,
		// which matches the NAME each insert statement writes.
		cnt = engine.doQueryInt("select count(*) from ad_column where name=?",
				new Object[] { table.toUpperCase() + "." + column.toUpperCase() }, conn);
		// This check does not depend on the first, so a column that already exists in the table
		// but has no metadata row still gets registered.
		if (cnt == 0) {
			engine.executeUpdate(sqlForAdColumn, null, conn);
		}
	}

	private Connection conn = null;

	/**
	 * Adds a one-character flag column whose default is 'Y'.
	 */
	private static final String ad_action_usertrans_db = "alter table ad_action add usertrans char(1) default 'Y'";
	/**
	 * INSERT ... SELECT that copies AD_CLIENT_ID, AD_TABLE_ID, AD_ORG_ID, AD_LIMITVALUE_GROUP_ID
	 * and MODIFIERID (written as both owner and modifier) from the AD_ACTION.ISACTIVE metadata
	 * row. The ID comes from get_sequences('ad_column'). If no template row matches, nothing is
	 * inserted and no error is raised.
	 */
	private static final String ad_action_usertrans_ad = ""
			+ "insert into ad_column(ID, AD_CLIENT_ID, ISACTIVE, NAME, DESCRIPTION, COMMENTS, ORDERNO,"
			+ "SUMMETHOD, COLTYPE, COLLENGTH, COLPRECISION, NULLABLE, MASK,"
			+ "REF_TABLE_ID, REF_COLUMN_ID, OBTAINMANNER, AD_LIMITVALUE_GROUP_ID,"
			+ "DEFAULTVALUE, MODIFIABLE, REGEXPRESSION, ERRMSG, INTERPRETER, FILTER,"
			+ "DISPLAYTYPE, DISPLAYROWS, DISPLAYCOLS, DISPLAYWIDTH, CREATIONDATE,"
			+ "MODIFIEDDATE, OWNERID, MODIFIERID, ISSYSTEM, AD_TABLE_ID, AD_ORG_ID,"
			+ "U_CLOB_ID, DBNAME, ISAK, ISDK,SEQUENCENAME,STATSIZE,ISUPPERCASE,ISINDEXED,ONDELETE,PROPS)"
			+ "SELECT get_sequences('ad_column'), AD_CLIENT_ID, 'Y', 'AD_ACTION.USERTRANS', '单一事务', '', 126,"
			+ "null, 'CHAR(1)', null, null, 'Y', '1111111111',"
			+ "null, null, 'select', AD_LIMITVALUE_GROUP_ID,"
			+ "'Y', 'Y', '',"
			+ "null,'', '',"
			+ "'check', 1,1, 20, sysdate,"
			+ "sysdate, MODIFIERID, MODIFIERID, 'Y', AD_TABLE_ID, AD_ORG_ID,"
			+ "null,'USERTRANS', 'N', 'N',NULL,NULL,'N','Y',NULL,'' FROM AD_COLUMN WHERE NAME='AD_ACTION.ISACTIVE'";

	private static final String ad_action_props_db = "alter table ad_action add props varchar2(4000) ";
	/**
	 * Uses the AD_ACTION.NAME row as its template, leaves AD_LIMITVALUE_GROUP_ID null instead of
	 * copying it, and sets the display type to textarea.
	 */
	private static final String ad_action_props_ad = ""
			+ "insert into ad_column(ID, AD_CLIENT_ID, ISACTIVE, NAME, DESCRIPTION, COMMENTS, ORDERNO,"
			+ "SUMMETHOD, COLTYPE, COLLENGTH, COLPRECISION, NULLABLE, MASK,"
			+ "REF_TABLE_ID, REF_COLUMN_ID, OBTAINMANNER, AD_LIMITVALUE_GROUP_ID,"
			+ "DEFAULTVALUE, MODIFIABLE, REGEXPRESSION, ERRMSG, INTERPRETER, FILTER,"
			+ "DISPLAYTYPE, DISPLAYROWS, DISPLAYCOLS, DISPLAYWIDTH, CREATIONDATE,"
			+ "MODIFIEDDATE, OWNERID, MODIFIERID, ISSYSTEM, AD_TABLE_ID, AD_ORG_ID,"
			+ "U_CLOB_ID, DBNAME, ISAK, ISDK,SEQUENCENAME,STATSIZE,ISUPPERCASE,ISINDEXED,ONDELETE,PROPS)"
			+ "SELECT get_sequences('ad_column'), AD_CLIENT_ID, 'Y', 'AD_ACTION.PROPS', '扩展属性', '', 127,"
			+ "null, 'VARCHAR2(4000)', null, null, 'Y', '1111111111',"
			+ "null, null, 'byPage', null,"
			+ "'', 'Y', '',"
			+ "null,'', '',"
			+ "'textarea', 6,4, 60, sysdate,"
			+ "sysdate, MODIFIERID, MODIFIERID, 'Y', AD_TABLE_ID, AD_ORG_ID,"
			+ "null,'PROPS', 'N', 'N',NULL,NULL,'N','Y',NULL,'' FROM AD_COLUMN WHERE NAME='AD_ACTION.NAME'";

	/**
	 * The default here is 'N', which matches the DEFAULTVALUE written by the metadata insert
	 * below.
	 */
	private static final String au_phase_allowedit_db = "alter table au_phase add allowedit char(1) default 'N'";
	/**
	 * Copies its ids from the AU_PHASE.ISACTIVE metadata row, so that row must exist for
	 * registration to happen.
	 */
	private static final String au_phase_allowedit_ad = ""
			+ "insert into ad_column(ID, AD_CLIENT_ID, ISACTIVE, NAME, DESCRIPTION, COMMENTS, ORDERNO,"
			+ "SUMMETHOD, COLTYPE, COLLENGTH, COLPRECISION, NULLABLE, MASK,"
			+ "REF_TABLE_ID, REF_COLUMN_ID, OBTAINMANNER, AD_LIMITVALUE_GROUP_ID,"
			+ "DEFAULTVALUE, MODIFIABLE, REGEXPRESSION, ERRMSG, INTERPRETER, FILTER,"
			+ "DISPLAYTYPE, DISPLAYROWS, DISPLAYCOLS, DISPLAYWIDTH, CREATIONDATE,"
			+ "MODIFIEDDATE, OWNERID, MODIFIERID, ISSYSTEM, AD_TABLE_ID, AD_ORG_ID,"
			+ "U_CLOB_ID, DBNAME, ISAK, ISDK,SEQUENCENAME,STATSIZE,ISUPPERCASE,ISINDEXED,ONDELETE,PROPS)"
			+ "SELECT get_sequences('ad_column'), AD_CLIENT_ID, 'Y', 'AU_PHASE.ALLOWEDIT', '允许编辑', '', 116,"
			+ "null, 'CHAR(1)', null, null, 'Y', '1111111111',"
			+ "null, null, 'select', AD_LIMITVALUE_GROUP_ID,"
			+ "'N', 'Y', '',"
			+ "null,'', '',"
			+ "'check', 1,1, 20, sysdate,"
			+ "sysdate, MODIFIERID, MODIFIERID, 'Y', AD_TABLE_ID, AD_ORG_ID,"
			+ "null,'ALLOWEDIT', 'N', 'N',NULL,NULL,'N','Y',NULL,'' FROM AD_COLUMN WHERE NAME='AU_PHASE.ISACTIVE'";

	private static final String ad_table_iconurl_db = "alter table ad_table add iconurl varchar2(255) ";
	/**
	 * Copies its ids from the AD_TABLE.NAME metadata row and sets the display type to text.
	 */
	private static final String ad_table_iconurl_ad = ""
			+ "insert into ad_column(ID, AD_CLIENT_ID, ISACTIVE, NAME, DESCRIPTION, COMMENTS, ORDERNO,"
			+ "SUMMETHOD, COLTYPE, COLLENGTH, COLPRECISION, NULLABLE, MASK,"
			+ "REF_TABLE_ID, REF_COLUMN_ID, OBTAINMANNER, AD_LIMITVALUE_GROUP_ID,"
			+ "DEFAULTVALUE, MODIFIABLE, REGEXPRESSION, ERRMSG, INTERPRETER, FILTER,"
			+ "DISPLAYTYPE, DISPLAYROWS, DISPLAYCOLS, DISPLAYWIDTH, CREATIONDATE,"
			+ "MODIFIEDDATE, OWNERID, MODIFIERID, ISSYSTEM, AD_TABLE_ID, AD_ORG_ID,"
			+ "U_CLOB_ID, DBNAME, ISAK, ISDK,SEQUENCENAME,STATSIZE,ISUPPERCASE,ISINDEXED,ONDELETE,PROPS)"
			+ "SELECT get_sequences('ad_column'), AD_CLIENT_ID, 'Y', 'AD_TABLE.ICONURL', '图标URL', '', 432,"
			+ "null, 'VARCHAR2(255)', null, null, 'Y', '1111111111',"
			+ "null, null, 'byPage', null,"
			+ "'', 'Y', '',"
			+ "null,'', '',"
			+ "'text', 1,1, 20, sysdate,"
			+ "sysdate, MODIFIERID, MODIFIERID, 'Y', AD_TABLE_ID, AD_ORG_ID,"
			+ "null,'ICONURL', 'N', 'N',NULL,NULL,'N','Y',NULL,'' FROM AD_COLUMN WHERE NAME='AD_TABLE.NAME'";

	private static final String users_isdebug_db = "alter table users add isdebug char(1) default 'N'";;
	/**
	 * Uses the USERS.IS_OUT metadata row as its template, so registration depends on that row
	 * being present.
	 */
	private static final String users_isdebug_ad = ""
			+ "insert into ad_column(ID, AD_CLIENT_ID, ISACTIVE, NAME, DESCRIPTION, COMMENTS, ORDERNO,"
			+ "SUMMETHOD, COLTYPE, COLLENGTH, COLPRECISION, NULLABLE, MASK,"
			+ "REF_TABLE_ID, REF_COLUMN_ID, OBTAINMANNER, AD_LIMITVALUE_GROUP_ID,"
			+ "DEFAULTVALUE, MODIFIABLE, REGEXPRESSION, ERRMSG, INTERPRETER, FILTER,"
			+ "DISPLAYTYPE, DISPLAYROWS, DISPLAYCOLS, DISPLAYWIDTH, CREATIONDATE,"
			+ "MODIFIEDDATE, OWNERID, MODIFIERID, ISSYSTEM, AD_TABLE_ID, AD_ORG_ID,"
			+ "U_CLOB_ID, DBNAME, ISAK, ISDK,SEQUENCENAME,STATSIZE,ISUPPERCASE,ISINDEXED,ONDELETE,PROPS)"
			+ "SELECT get_sequences('ad_column'), AD_CLIENT_ID, 'Y', 'USERS.ISDEBUG', '调试模式', '', 330,"
			+ "null, 'CHAR(1)', null, null, 'Y', '1111111111',"
			+ "null, null, 'select', AD_LIMITVALUE_GROUP_ID,"
			+ "'N', 'Y', '',"
			+ "null,'', '',"
			+ "'check', 1,1, 20, sysdate,"
			+ "sysdate, MODIFIERID, MODIFIERID, 'Y', AD_TABLE_ID, AD_ORG_ID,"
			+ "null,'ISDEBUG', 'N', 'N',NULL,NULL,'N','Y',NULL,'' FROM AD_COLUMN WHERE NAME='USERS.IS_OUT'";
}
