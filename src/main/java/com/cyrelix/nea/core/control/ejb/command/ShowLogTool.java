/*
 * Writes rows into c_changelog, the table ShowLog reads back. isNeedLog records a deletion
 * description for a row of a table whose "log" property is true. The two insertChangeLog forms
 * store either a plain-text description or a JSON value with a JSON change list, each with a new
 * sequence id and the current time.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.util.Tools;

import java.sql.Connection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowLogTool {
	public static void isNeedLog(Table table, QueryEngine engine, int objectid, int userId, Connection con)
			throws QueryException {
		// Tables without a true "log" property are skipped, and false is the default.
		if (!Tools.getBoolean(table.getJSONProp("log", false), false))
			return;
		// The row is read by id so that its alternate-key value can be stored next to the record
		// id.
		JSONObject jso = engine.doQueryObject("select * from " + table.getName() + " where id = ?",
				new Object[] { objectid }, con);
		String ak = table.getAlternateKey().getName().toLowerCase();
		String changeDetails = "删除" + table.getName() + "表第" + objectid + "行数据";
		int tableId = table.getId();
		ShowLogTool.insertChangeLog(tableId, userId, changeDetails, objectid, jso.optString(ak), con);
	}

	public static void insertChangeLog(int tableId, int userId, String changeDetails, Object record_id,
			String record_ak, Connection conn) throws QueryException {
		QueryEngine engine = QueryEngine.getInstance();
		int newtable = engine.getSequence("c_changelog", conn);
		Date date = new Date();
		String sql = "insert into c_changelog (id ,ad_table_id ,record_id ,record_ak,ownerid,creationdate,info ) values(?,?,?,?,?,?,?)";
		engine.executeUpdate(sql,
				new Object[] { newtable, tableId, record_id, record_ak, userId, date, changeDetails }, conn);
	}

	/**
	 * jsa is stored as text in the value column and changeDetails as text in info, the column that
	 * ShowLog parses as a JSON array.
	 */
	public static void insertChangeLog(int tableId, int userId, JSONArray jsa, JSONArray changeDetails, Object record_id,
			String record_ak, Connection conn) throws QueryException {
		QueryEngine engine = QueryEngine.getInstance();
		int newtable = engine.getSequence("c_changelog", conn);
		Date date = new Date();
		String sql = "insert into c_changelog (id ,ad_table_id ,record_id ,record_ak,ownerid,creationdate,value,info ) values(?,?,?,?,?,?,?,?)";
		engine.executeUpdate(sql,
				new Object[] { newtable, tableId, record_id, record_ak, userId, date, jsa.toString(),
						changeDetails.toString() },
				conn);
	}
}
