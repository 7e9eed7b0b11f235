/*
 * Builds the data for a translation editor for one table. The table is looked up by name or
 * numeric id, taken from the request's JSON "param" object. The result holds three grid-shaped
 * blocks: the table itself, its columns the operator may see, and its web actions. execute
 * resolves the operator and the table, then calls getTableDef, getColumnDef and getActionDef,
 * which all follow one pattern. Each block has a read-only name column, then one editable column
 * per language, then one row per item holding the text for each locale. A guest gets an
 * auth-failure code instead of data.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.common.fair.CmdResult;
import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.rest.SipStatus;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.schema.WebAction;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.LanguageManager;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTrans extends Command{

	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		try
		{
			ValueHolder vh = new ValueHolder();
			User usr = helper.getOperator(event);
			// Guests stop here, so no table metadata is built for them; 1009 is passed to
			// Tools.getInt alongside the status code.
			if(usr.isGuest())
			{
				vh.put("code", Tools.getInt(SipStatus.AUTH_FAILD.getCode(), 1009));
				vh.put("message",MessagesHolder.getInstance().translateMessage("@guest-pls-login@", usr.getLocale()));
				
				return vh;
			}
			// The body must carry "JSONOBJECT" with a nested "param" object holding "tableName";
			// org.json throws when a key is missing, and the catch below wraps that exception.
			JSONObject paramsO = ((JSONObject) event.getParameterValue("JSONOBJECT"));
			JSONObject params = paramsO.getJSONObject("param");

			String tableName = params.getString("tableName");

			TableManager manager = TableManager.getInstance();
			Table table = null;

			// A numeric name is read as a table id, so "12" looks up id 12 while "orders" looks up
			// by name.
			if (Validator.isNumber(tableName))
				table = manager.getTable(Integer.parseInt(tableName));
			else
				table = manager.getTable(tableName);

			JSONObject TableDef = this.getTableDef(table);

			JSONObject columnDef = this.getColumnDef(usr, table);

			JSONObject actionDef = this.getActionDef(table);

			JSONObject ret = new JSONObject();

			ret.put("table", TableDef);
			ret.put("column", columnDef);
			ret.put("action", actionDef);
			JSONObject result = new JSONObject();
			result.put("result", ret);
			// The client reads the three blocks from restResult.result.table, .column and .action.
			vh.put("code", CmdResult.SUCCESS.getCode());
			vh.put("message",MessagesHolder.getInstance().translateMessage("@complete@", usr.getLocale()));
			vh.put("restResult", result);
			return vh;
		}
		catch (Throwable t)
		{
			// Every failure, including JSON and lookup errors, leaves as an NDSException that
			// keeps the original as its cause.
			throw new NDSException(t.getMessage(), t);
		}
	}

	/**
	 * Returns a single-row grid for the table itself; its row key is the lowercased table name.
	 */
	private JSONObject getTableDef(Table table) throws Exception
	{
		JSONObject tableJSON = new JSONObject();
		JSONArray columnDef = new JSONArray();
		JSONArray rowData = new JSONArray();
		tableJSON.put("columnDef", columnDef);
		tableJSON.put("rowData", rowData);

		JSONObject item = null;
		item = new JSONObject();
		item.put("headerName", "Table Name");
		item.put("field", "field_name");
		item.put("editable", false);
		// "field_name" here matches the key each row sets, so the grid shows the item name in this
		// read-only column.
		columnDef.put(item);

		LanguageManager.Lang langObj = null;
		// The header loop and the row loop both walk this same list, so every header "field" has a
		// matching row key.
		ArrayList<LanguageManager.Lang> languages = LanguageManager.getInstance().getAllLanguages(true);
		for (int i = 0; i < languages.size(); i++)
		{
			langObj = languages.get(i);
			String description = langObj.getDescription();
			String name = langObj.getName();
			String localeKey = langObj.getLocalekey();

			item = new JSONObject();
			// A language with description "English" and name "en" gets the header "English(en)".
			item.put("headerName", (description + "(" + name + ")"));
			item.put("field", localeKey);
			item.put("editable", true);
			columnDef.put(item);
		}

		item = new JSONObject();
		item.put("field_name", table.getName().toLowerCase());
		item.put("transKey", table.getName().toLowerCase());
		for (int i = 0; i < languages.size(); i++)
		{
			langObj = languages.get(i);
			String localeKey = langObj.getLocalekey();
			String translateMessage = MessagesHolder.getInstance().translateMessage(
					"@" + table.getName().toLowerCase() + "@", LanguageManager.getInstance().getLocale(localeKey));
			// A lookup that returns the bare key is treated as having no translation, and the
			// table's own description for that locale is used instead.
			if (!table.getName().toLowerCase().equals(translateMessage))
				item.put(localeKey, translateMessage);
			else
			{
				item.put(localeKey, table.getDescription(LanguageManager.getInstance().getLocale(localeKey)));
			}
		}
		rowData.put(item);
		

		return tableJSON;
	}

	/**
	 * Same grid layout as getTableDef, with one row per column that survives getTableColumns and
	 * the security check.
	 */
	private JSONObject getColumnDef(User usr,Table table) throws Exception
	{
		JSONObject columnJSON = new JSONObject();
		JSONArray columnDef = new JSONArray();
		JSONArray rowData = new JSONArray();
		columnJSON.put("columnDef", columnDef);
		columnJSON.put("rowData", rowData);

		JSONObject item = null;
		item = new JSONObject();
		item.put("headerName", "Column Name");
		item.put("field", "field_name");
		item.put("editable", false);
		columnDef.put(item);

		LanguageManager.Lang langObj = null;
		ArrayList<LanguageManager.Lang> languages = LanguageManager.getInstance().getAllLanguages(true);
		for (int i = 0; i < languages.size(); i++)
		{
			langObj = languages.get(i);
			String description = langObj.getDescription();
			String name = langObj.getName();
			String localeKey = langObj.getLocalekey();

			item = new JSONObject();
			item.put("headerName", (description + "(" + name + ")"));
			item.put("field", localeKey);
			item.put("editable", true);
			columnDef.put(item);
		}

		item = null;
		
		ArrayList<Column> cols = getTableColumns(table);
		for (Column column : cols)
		{
			// Columns whose security grade is above the operator's grade are left out, so their
			// names are never sent.
			if(column.getSecurityGrade() > usr.getSecurityGrade())
				continue;
			
			String columnName = column.getName();

			// Column "AMT (NET)" in table "ORDERS" gives "amt__net_" and transKey
			// "orders.amt__net_", looked up as "@orders.amt__net_@".
			String tranKey2 = replaceSpeclalChar(columnName).toLowerCase();
			String transKey = table.getName().toLowerCase() + "." + tranKey2;

			item = new JSONObject();
			item.put("field_name", columnName);
			item.put("transKey", transKey);
			for (int i = 0; i < languages.size(); i++)
			{
				langObj = languages.get(i);
				String localeKey = langObj.getLocalekey();
				String translateMessage = MessagesHolder.getInstance().translateMessage("@" + transKey + "@",
						LanguageManager.getInstance().getLocale(localeKey));
				// When the lookup returns the key unchanged, the column's localized description
				// fills the cell instead.
				if (!transKey.equals(translateMessage))
					item.put(localeKey, translateMessage);
				else
				{
					item.put(localeKey, column.getDescription(LanguageManager.getInstance().getLocale(localeKey)));
				}
			}
			rowData.put(item);
			
		}

		return columnJSON;
	}

	// Replaces spaces, brackets, operators, dots, semicolons and commas with "_"
	private String replaceSpeclalChar(String originalKey)
	{
		// Each matching character is replaced on its own, so a run such as " (" becomes two
		// underscores.
		String regEx = "[ ()+/*\\.;,]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(originalKey);

		return m.replaceAll("_");
	}

	// Skips columns of object type 10 and 7, and drops a trailing column of object type 6
	private ArrayList<Column> getTableColumns(Table table)
	{
		ArrayList<Column> columns = table.getAllColumns();
		ArrayList<Column> cls = new ArrayList<>();
		Column lastColumn = null;
		for (int i = 0; i < columns.size(); i++)
		{
			Column col = columns.get(i);
			int objType = col.getDisplaySetting().getObjectType();
			if ((objType == 10) || (objType == 7))
				continue;
			
			cls.add(col);
			// lastColumn follows the last column kept, so the type-6 check below looks at the
			// final element of cls.
			lastColumn = col;
		}
		
		// The column being tested is the one most recently added, so removing the last index drops
		// exactly that column.
		if(lastColumn.getDisplaySetting().getObjectType() == 6)
			cls.remove(cls.size() - 1);

		return cls;
	}

	/**
	 * Same grid layout again, with one row per web action of the table.
	 */
	private JSONObject getActionDef(Table table) throws Exception
	{
		JSONObject actionJSON = new JSONObject();
		JSONArray columnDef = new JSONArray();
		JSONArray rowData = new JSONArray();
		actionJSON.put("columnDef", columnDef);
		actionJSON.put("rowData", rowData);

		JSONObject item = null;
		item = new JSONObject();
		item.put("headerName", "Action Name");
		item.put("field", "field_name");
		item.put("editable", false);
		columnDef.put(item);

		LanguageManager.Lang langObj = null;
		ArrayList<LanguageManager.Lang> languages = LanguageManager.getInstance().getAllLanguages(true);
		for (int i = 0; i < languages.size(); i++)
		{
			langObj = languages.get(i);
			String description = langObj.getDescription();
			String name = langObj.getName();
			String localeKey = langObj.getLocalekey();

			item = new JSONObject();
			item.put("headerName", (description + "(" + name + ")"));
			item.put("field", localeKey);
			item.put("editable", true);
			columnDef.put(item);
		}

		item = null;
		// Actions are listed in display-type order; an action returned for more than one type
		// would give one row per type.
		List<WebAction> was = new ArrayList<>();
		was.addAll(table.getWebActions(WebAction.DisplayTypeEnum.ListButton));
		was.addAll(table.getWebActions(WebAction.DisplayTypeEnum.ListMenuItem));
		was.addAll(table.getWebActions(WebAction.DisplayTypeEnum.ObjButton));
		was.addAll(table.getWebActions(WebAction.DisplayTypeEnum.ObjMenuItem));
		was.addAll(table.getWebActions(WebAction.DisplayTypeEnum.TabButton));
		was.addAll(table.getWebActions(WebAction.DisplayTypeEnum.TreeNode));
		for (WebAction webAction : was)
		{
			String name = webAction.getName();

			// Unlike column keys, special characters are kept here: action "Submit" gives
			// "action_submit", looked up as "@action_submit@".
			String transKey = "action_" + name.toLowerCase();

			item = new JSONObject();
			item.put("field_name", name);
			item.put("transKey", transKey);

			for (int i = 0; i < languages.size(); i++)
			{
				langObj = languages.get(i);
				String localeKey = langObj.getLocalekey();
				String translateMessage = MessagesHolder.getInstance().translateMessage("@" + transKey + "@",
						LanguageManager.getInstance().getLocale(localeKey));
				// With no translation the action's localized description is used, matching the
				// fallback for tables and columns.
				if (!transKey.equals(translateMessage))
					item.put(localeKey, translateMessage);
				else
				{
					item.put(localeKey, webAction.getDescription(LanguageManager.getInstance().getLocale(localeKey)));
				}
			}
			rowData.put(item);
		}

		return actionJSON;
	}
}
