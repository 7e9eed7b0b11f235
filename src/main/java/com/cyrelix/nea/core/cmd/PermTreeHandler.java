/*
 * Builds the data behind a group-permission editor: a tree of subsystem and table-category folders
 * holding one node per top-level table, flattened into JSON rows whose "group" array gives each
 * row's path from the root. TablePerm packs seven permission flags into one integer and unpacks
 * them again, and getGroupPerms reads those integers per table for one group. prepare admits only
 * the root user or an admin and stores the locale that the tree builders and loadMeta read, so it
 * must run before them.
 */
package com.cyrelix.nea.core.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.schema.SubSystem;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableCategory;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PermTreeHandler extends CmdHandler {

	/**
	 * Folder rows carry "N" in every permission column and no leaf flag; only Node rows hold real
	 * permissions.
	 */
	public static class Folder {
		ArrayList<Folder> subFolders;
		ArrayList<Node> nodes;
		String id;
		String desc;

		Folder parent;
		String search;

		// source: tableCategory or subsystem
		Object src;

		public Folder(String id, String desc, Folder parent, Object src,
				String search) {
			this.id = id;
			this.desc = desc;
			this.parent = parent;
			this.src = src;
			// The search text is lowercased here, so a null search throws; callers pass the
			// description and name joined by a comma.
			this.search = search.toLowerCase();
			subFolders = new ArrayList<>();
			nodes = new ArrayList<>();
		}

		/**
		 * The new folder is linked to this one as parent, which is the chain toJSONObj walks to
		 * build the group path.
		 */
		public Folder addSubFolder(String id, String desc, Object src,
				String search) {
			Folder sub = new Folder(id, desc, this, src, search);
			this.subFolders.add(sub);
			return sub;
		}

		public Node addNode(String id, String desc, Table table) {
			Node sub = new Node(id, desc, Node.getSearchStr(table, desc), this,
					table);
			this.nodes.add(sub);
			return sub;
		}

		/**
		 * Rows come out depth-first: this folder, then every row of each subfolder in turn, then
		 * this folder's own nodes, so a folder always precedes its contents.
		 */
		public JSONArray toJSONArray() throws Exception {
			JSONArray rows = new JSONArray();

			JSONObject jo = this.toJSONObj();
			rows.put(jo);

			// get sub items from sub folders
			for (Folder fd : subFolders) {
				JSONArray subFd = fd.toJSONArray();

				for (int i = 0; i < subFd.length(); i++) {
					JSONObject ss = subFd.getJSONObject(i);
					rows.put(ss);
				}
			}

			// get sub items from nodes
			for (Node node : nodes) {
				JSONObject oo = node.toJSONObj();
				rows.put(oo);
			}
			return rows;
		}

		public JSONObject toJSONObj() throws Exception {
			JSONObject one = new JSONObject();
			one.put("c", "N").put("r", "N").put("u", "N").put("d", "N")
					.put("export", "N").put("submit", "N").put("audit", "N")
					.put("rowId", id).put("search", search);

			// The path is built by prepending each ancestor's desc, so a category "Orders" under
			// subsystem "Sales" gets ["Sales","Orders"].
			ArrayList<String> parents = new ArrayList<String>();
			parents.add(desc);
			Folder f = parent;
			while (f != null) {
				parents.add(0, f.desc);
				f = f.parent;
			}
			one.put("group", parents);

			return one;
		}

		/**
		 * Collects the nodes of the whole subtree, those of subfolders before this folder's own.
		 */
		public ArrayList<Node> listAllNodes() {
			ArrayList<Node> nds = new ArrayList<>();
			for (Folder fd : subFolders) {
				nds.addAll(fd.listAllNodes());
			}
			nds.addAll(nodes);
			return nds;
		}

	}

	public static class Node {
		String id;
		String desc;
		String search;

		/**
		 * Whether the table offers each action; when false, the matching column is written as an
		 * empty string instead of Y or N.
		 */
		public boolean allowAdd, allowModify, allowDelete, allowSubmit, allowAudit;

		public Table table;
		public Folder parent;

		public TablePerm tablePerm;
		/**
		 * Set only when a node stands for one group's permission on a table rather than for the
		 * table itself.
		 */
		public int groupId;

		public Node(String id, String desc, String search, Folder parent,
				Table tb) {
			this.id = id;
			this.desc = desc;
			this.search = search;
			this.parent = parent;
			this.table = tb;
		}

		/**
		 * A null permission becomes NONE, which decodes from 0 to all flags false and a null
		 * filter description.
		 */
		public void setPermission(TablePerm perm) {
			if (perm == null) {
				perm = TablePerm.NONE;
			}

			tablePerm = perm;
		}

		/**
		 * The Boolean receives an autoboxed primitive flag; query and export are passed
		 * allow=true, so they always show Y or N.
		 */
		private String getYesNo(boolean allow, Boolean value) {
			if (allow)
				return value.booleanValue() ? "Y" : "N";
			else
				return "";
		}

		/**
		 * For example desc "Orders", name "ORD", alias "o" and id 12 give "orders,ord,o,12".
		 */
		static String getSearchStr(Table table, String desc) {
			return (desc + "," + table.getName() + "," + table.getAliasName()
					+ "," + table.getId()).toLowerCase();
		}

		/**
		 * tablePerm is read without a check, so setPermission must have run first; leaf, tableid
		 * and tablename set table rows apart from folder rows.
		 */
		public JSONObject toJSONObj() throws Exception {
			JSONObject one = new JSONObject();
			one.put("c", getYesNo(allowAdd, tablePerm.isAdd))
					.put("r", getYesNo(true, tablePerm.isQuery))
					.put("u", getYesNo(allowModify, tablePerm.isModify))
					.put("d", getYesNo(allowDelete, tablePerm.isDelete))
					.put("export", getYesNo(true, tablePerm.isExport))
					.put("submit", getYesNo(allowSubmit, tablePerm.isSubmit))
					.put("audit", getYesNo(allowAudit, tablePerm.isAudit))
					.put("filterdesc", tablePerm.filterDesc).put("rowId", id)
					.put("leaf", true).put("tableid", this.table.getId())
					.put("tablename", this.table.getName()).put("search", search);

			ArrayList<String> parents = new ArrayList<String>();
			parents.add(desc);
			Folder f = parent;
			while (f != null) {
				parents.add(0, f.desc);
				f = f.parent;
			}
			one.put("group", parents);

			return one;
		}
	}

	public static class TablePerm {
		public TablePerm(boolean isQuery, boolean isAdd, boolean isModify,
				boolean isDelete, boolean isSubmit, boolean isAudit,
				boolean isExport, String filterDesc, String filterXML,
				String uiObj) {
			this.isQuery = isQuery;
			this.isAdd = isAdd;
			this.isModify = isModify;
			this.isDelete = isDelete;
			this.isSubmit = isSubmit;
			this.isAudit = isAudit;
			this.isExport = isExport;
			this.filterDesc = filterDesc;
			this.filterXML = filterXML;
			this.uiObj = uiObj;

			// Each flag's value includes bit 1, and add, modify and delete also share bit 2, so
			// any granted flag also decodes as query: add alone gives 35, add plus modify gives
			// 35|67 = 99.
			permission = (isQuery ? 1 : 0) | (isAdd ? 35 : 0)
					| (isModify ? 67 : 0) | (isDelete ? 131 : 0)
					| (isSubmit ? 5 : 0) | (isAudit ? 9 : 0)
					| (isExport ? 17 : 0);
		}

		public TablePerm(int perm, String desc) {
			this.permission = perm;
			this.filterDesc = desc;

			// A flag counts only when all its bits are present: 99 decodes as query, add and
			// modify, but 99&131 is 3, not 131, so delete stays false.
			isQuery = (perm & 1) == 1;

			isAdd = (perm & 0x00000023) == 0x00000023;
			isModify = (perm & 0x00000043) == 0x00000043;
			isDelete = (perm & 0x00000083) == 0x00000083;

			isSubmit = (perm & 5) == 5;
			isAudit = (perm & 9) == 9;
			isExport = (perm & 0x11) == 0x11;
		}

		public String toString() {
			return String
					.format("Perm:{ query:%b,add:%b,modify:%b,del:%b,submit:%b,audit:%b,export:%b,flt:%s,xml:%s,perm:%d",
							isQuery, isAdd, isModify, isDelete, isSubmit,
							isAudit, isExport, filterDesc, filterXML,
							permission);
		}

		boolean isQuery, isAdd, isModify, isDelete, isSubmit, isAudit, isExport;
		String filterDesc;
		String filterXML;
		String uiObj;
		int permission;

		public static final TablePerm NONE = new TablePerm(0, null);
	}

	/**
	 * get perms of group from database
	 * 
	 * @param groupId
	 * @return HashMap<Integer, TablePerm>
	 * @throws Exception
	 */
	protected HashMap<Integer, TablePerm> getGroupPerms(int groupId)
			throws Exception {
		// The map is keyed by table id; if a table has several directory rows for the group, the
		// last row read replaces earlier ones, and a missing filter description becomes null.
		HashMap<Integer, TablePerm> perms = new HashMap<>();
		JSONArray ja = engine
				.doQueryJSONArray(
						"select d.ad_table_id, p.permission, p.filterdesc from groupperm p, directory d where p.groupid=? and d.id=p.directoryid",
						new Object[] { groupId }, conn);

		for (int i = 0; i < ja.length(); i++) {
			JSONArray row = ja.getJSONArray(i);

			int tableId = row.getInt(0);
			int perm = row.getInt(1);
			String fd = row.optString(2, null);

			TablePerm tp = new TablePerm(perm, fd);
			perms.put(tableId, tp);
		}

		return perms;
	}

	/**
	 * Set in prepare and read by the tree builders and loadMeta for localized descriptions.
	 */
	protected Locale locale;

	protected ArrayList<Folder> createPermTree(int templateId)
			throws Exception {
		// Only a negative template id selects the default tree; any other id ends in the exception
		// below.
		if (templateId < 0) {
			return createDefaultPermTree();
		}

		// trees from templates are not supported
		throw new NDSException("Not implemented yet");
	}

	/**
	 * Returns one root folder per subsystem, each holding a folder per table category whose nodes
	 * are that category's tables; nodes get action flags here but no permission.
	 */
	protected ArrayList<Folder> createDefaultPermTree() throws Exception {

		TableManager manager = TableManager.getInstance();
		ArrayList<Folder> list = new ArrayList<>();

		ArrayList<SubSystem> sss = manager.getSubSystems();
		for (SubSystem ss : sss) {
			Folder folder = new Folder("ss_" + ss.getId(),
					ss.getDescription(locale), null, ss, ss
							.getDescription(locale) + "," + ss.getName());
			list.add(folder);

			List<TableCategory> categories = ss.getTableCategories();
			for (TableCategory tc : categories) {
				Folder tcf = new Folder("tc_" + tc.getId(),
						tc.getDescription(locale), folder, tc,
						tc.getDescription(locale) + "," + tc.getName());
				folder.subFolders.add(tcf);
				List<Table> tbs = tc.getTables();
				for (Table tb : tbs) {
					// Tables that have a parent table get no node of their own.
					if (tb.getParentTable() != null)
						continue;

					Node node = new Node("tb_" + tb.getId(),
							tb.getDescription(locale),
							Node.getSearchStr(tb, tb.getDescription(locale)),
							tcf, tb);
					tcf.nodes.add(node);
					// action ids: 1 new, 3 modify, 2 delete, 4 submit, 5 audit
					node.allowAdd = tb.isActionEnabled(1);
					node.allowModify = tb
							.isActionEnabled(3);
					node.allowDelete = tb
							.isActionEnabled(2);
					node.allowSubmit = tb
							.isActionEnabled(4);
					node.allowAudit = tb.isActionEnabled(5);
				}
			}
		}
		return list;
	}

	/**
	 * Builds a parentless node for one table with the same action-id mapping as the default tree;
	 * the group listing copies its action flags onto every group row.
	 */
	protected Node loadMeta(int tableId) throws Exception {
		Table tb = TableManager.getInstance().getTable(tableId);

		Node node = new Node("tb_" + tb.getId(), tb.getDescription(locale),
				Node.getSearchStr(tb, tb.getDescription(locale)), null, tb);
		node.allowAdd = tb.isActionEnabled(1);
		node.allowModify = tb.isActionEnabled(3);
		node.allowDelete = tb.isActionEnabled(2);
		node.allowSubmit = tb.isActionEnabled(4);
		node.allowAudit = tb.isActionEnabled(5);
		return node;
	}

	protected JSONArray getColumnDefs(Locale locale) throws Exception {
		// The resource text is translated for the locale before parsing, so it must still be a
		// valid JSON array after message substitution.
		String v = getResourceAsString("groupperm_header.json");

		v = MessagesHolder.getInstance().translateMessage(v, locale);
		JSONArray columnDefs = new JSONArray(v);
		return columnDefs;
	}

	@Override
	public void prepare(JSONObject jo) throws Exception {
		// Only the user named root or an admin passes; anyone else gets the @no-permission@
		// message key.
		if (!"root".equals(userWeb.getUserName()) && !userWeb.isAdmin())
			throw new NDSException("@no-permission@");
		locale = userWeb.getLocale();
	}

}
