/*
 * Answers a request for every group's permission on one table, as grid rows together with the
 * column definitions from PermTreeHandler. execute resolves the table from tableId or, failing
 * that, from the table parameter, and requires a nonzero templateId that it does not use further.
 * getTablePerms then yields one node per group, ordered by group name, each carrying that group's
 * permission or an empty one.
 */
package com.cyrelix.nea.core.cmd;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermTreeListGroups extends PermTreeHandler {

	/*
	 * jo : {"tableId": 3, "templateId":-1}
	 * 
	 * get all the groups for the table
	 * 
	 */
	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		// -1 means tableId is absent, so the table parameter is looked up instead; if neither
		// resolves, the command fails.
		int tableId = jo.optInt("tableId", -1);
		if (tableId == -1) {
			Table table =TableManager.getInstance().findTable(jo.opt("table"));
			if(table!=null){
				tableId = table.getId();
			}else{
				throw new NDSException("Need parameter tableId or table");
			}
		}
		
		int templateId = jo.optInt("templateId", 0);
		if (templateId == 0) {
			throw new NDSException("Internal Error: Missed templateId");
		}

		// 1. get the group permissions of the table
		ArrayList<Node> nodes = getTablePerms(tableId);
		JSONArray rows = new JSONArray();
		for (Node node : nodes) {
			rows.put(node.toJSONObj());
		}

		// 2. get the column defs

		JSONObject ret = new JSONObject();
		ret.put("columnDefs", getColumnDefs(locale)).put("rowData", rows);
		return new CmdResult(ret);
	}

	/**
	 * get permissions of all groups on the table
	 * 
	 * @param tableId
	 * @return ArrayList<Node>
	 * @throws Exception
	 */
	protected ArrayList<Node> getTablePerms(int tableId) throws Exception {
		

		// load meta of table
		Node node = loadMeta(tableId);
		Table table =TableManager.getInstance().getTable(tableId);

		ArrayList<Node> list = new ArrayList<>();

		// get the permissions of the groups
		JSONArray ja = engine
				.doQueryObjectArray(
						"select g.id, p.permission, p.filterdesc from groups g, groupperm p, directory d where d.ad_table_id=? and d.id=p.directoryid and g.id=p.groupid",
						new Object[] { tableId }, conn);
		// Rows from doQueryObjectArray are read by column name; if a group has several directory
		// rows for the table, the last one wins.
		HashMap<Integer, JSONObject> permGroups = new HashMap<Integer, JSONObject>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject row = ja.getJSONObject(i);
			permGroups.put(row.getInt("id"), row);
		}

		ja = engine.doQueryJSONArray(
				"select g.id, g.name from groups g order by g.name asc",
				new Object[] {}, conn);
		for (int i = 0; i < ja.length(); i++) {
			JSONArray row = ja.getJSONArray(i);

			int groupId = row.getInt(0);
			String groupName = row.getString(1);
			// Groups with no permission row still get a row with perm 0 and an empty filter, so
			// every flag shows N or blank.
			int perm = 0;
			String fd = "";
			JSONObject perObj = permGroups.get(groupId);
			if (perObj != null) {
				perm = perObj.optInt("permission", 0);
				fd = perObj.optString("filterdesc");
			}

			TablePerm tp = new TablePerm(perm, fd);
			// The row id is gp_ plus the group id, and the search text is the raw group name, not
			// lowercased as getSearchStr would do.
			Node nd = new Node("gp_" + String.valueOf(groupId), groupName,
					groupName, null, table);
			nd.groupId = groupId;
			// Action flags come from the table's metadata, so columns for actions the table lacks
			// are blank for every group.
			nd.allowAdd = node.allowAdd;
			nd.allowModify = node.allowModify;
			nd.allowDelete = node.allowDelete;
			nd.allowSubmit = node.allowSubmit;
			nd.allowAudit = node.allowAudit;
			nd.setPermission(tp);

			list.add(nd);
		}

		return list;
	}

}
