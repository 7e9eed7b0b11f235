/*
 * Returns the change history of one record. It reads the table id and record id out of the event's
 * detail string and loads that record's c_changelog rows, newest first. Each row is replaced with
 * the operator's name, a trimmed date and the parsed change list, and the string of {"result":
 * [...]} is returned in the message field with code "0".
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowLog extends Command {
	
	public ShowLog() {
		super();
	}
	
	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		logger.debug(event.toDetailString());
		QueryEngine engine = QueryEngine.getInstance();
		// The text after the first "tableId" is split on double quotes and piece 2 is taken; for
		// "tableId":"12" the pieces are "", ":" and "12", which gives 12.
		int tableId = Integer.parseInt(event.toDetailString().split("tableId")[1].split("\"")[2]);
		// The same scheme is applied to the first occurrence of "id".
		long record_id = Long.parseLong(event.toDetailString().split("id")[1].split("\"")[2]);
		logger.debug("tableId:" + tableId + "&&&" + record_id);
		Connection conn = null;
		JSONArray jsa = null;
		JSONObject result = null;
		try {
			Table table = TableManager.getInstance().getTable(tableId);
			String tableName = table.getName();
			logger.debug("tableName:" + tableName);
			conn = event.getContext().getConnection(true);
			String sql = "select ownerid,creationdate,info from c_changelog where ad_table_id = ? and record_id = ? order by creationdate desc";
			jsa = engine.doQueryObjectArray(sql, new Object[] { tableId, record_id }, conn);
			
			for (int i = 0; i < jsa.length(); i++) {
				int id = jsa.getJSONObject(i).getInt("ownerid");
				JSONObject jso = engine.doQueryObject("select name from users where id = ?", new Object[] { id }, conn);
					
				// info must hold a JSON array string; otherwise parsing throws and the whole
				// request fails.
				JSONArray changeData = new JSONArray(jsa.getJSONObject(i).getString("info"));
				jso.put("name", jso.optString("name"));
				// Cuts the date at its first '.', dropping a suffix such as fractional seconds.
				jso.put("date", jsa.getJSONObject(i).optString("creationdate").split("\\.")[0]);
				jso.put("info", changeData);
				// The new object overwrites the log row in place, so ownerid and the raw info
				// string are not returned.
				jsa.put(i, jso);
			}
			logger.debug("jsa:" + jsa.toString());
			result = new JSONObject().put("result", jsa);

		} catch (Exception e) {
			logger.debug(e.toString());
			// An NDSException passes through as it is; any other error is wrapped using its
			// toString text.
			if (e instanceof NDSException) throw (NDSException) e;
			throw new NDSException(e.toString());
		}
		conn = event.getContext().getConnection(true);
		ValueHolder holder = new ValueHolder();
		holder.put("message", result.toString());
		holder.put("code", "0");
		return holder;
	}
    
   
}
