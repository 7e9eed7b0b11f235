/*
 * Builds the import-template details for a table: a download URL for its template workbook, the
 * servlet URL that takes the filled-in import, and the localized names of its unique-index
 * columns. When the caller names a main table and an object id, it also adds fixedcolumns. That is
 * a URL query string pinning the column that links this table to that main object. A configured
 * template file is used only if it exists under the web root's download folder; otherwise a
 * generated .xlsx name replaces it. Guests get an authentication-failure code.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.common.fair.CmdResult;
import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.excel.ExcelUtil;
import com.cyrelix.nea.core.rest.SipStatus;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.RefByTable;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.PairTable;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * get the import template download url, the import url and the unique index columns of a table
 *
 */
public class GetTableTemplate extends Command {

	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {

		try {

			ValueHolder vh = new ValueHolder();

			User usr = helper.getOperator(event);

			if (usr.isGuest()) {

				vh.put("code", Tools.getInt(SipStatus.AUTH_FAILD.getCode(), 1009));

				vh.put("message", MessagesHolder.getInstance().translateMessage("@guest-pls-login@", usr.getLocale()));

				return vh;
			}

			JSONObject params = (JSONObject) event.getParameterValue("JSONOBJECT");

			String tableName = params.getString("table");

			TableManager tableManager = TableManager.getInstance();

			Table table = tableManager.findTable(tableName);

			JSONArray udxColumns = new JSONArray();

			List udxColumnList = tableManager.getUniqueIndexColumns(table, true);

			if (udxColumnList.size() > 0) {
				for (int j = 0; j < udxColumnList.size(); j++) {
					// AD_CLIENT_ID is left out of the list; the other columns go out as their
					// descriptions in the user's locale, not as their column names.
					if (!((Column) udxColumnList.get(j)).getName().equals("AD_CLIENT_ID"))
						udxColumns.put(((Column) udxColumnList.get(j)).getDescription(usr.getLocale()));
				}
			}

			JSONObject reqMsg = new JSONObject();

			// maintable is optional, and when no main table is found no fixedcolumns are added.
			Table mainTable = tableManager.findTable(params.opt("maintable"));

			if (mainTable != null) {

				// A value of -1 marks an absent objectid, which also skips the fixed columns.
				int mainTableObjectId = params.optInt("objectid", -1);

				if (mainTableObjectId != -1) {

					PairTable fixedColumns = new PairTable();

					ArrayList<RefByTable> refByTables = mainTable.getRefByTables();

					RefByTable rbt;

					for (Iterator it = refByTables.iterator(); it.hasNext();) {

						rbt = (RefByTable) it.next();

						// association type 2: the table is referenced by the main table as a component
						if (rbt.getTableId() == table.getId() && rbt.getAssociationType() == RefByTable.ONE_TO_ONE) {

							int filterColumnId = rbt.getRefByColumnId();

							// The key is the referencing column's id and the value is the main
							// object's id as text, so object 42 gives "42".
							fixedColumns.put(new Integer(tableManager.getColumn(filterColumnId).getId()), "" + mainTableObjectId);

							// Only the first matching reference is used, because the loop breaks
							// right after it.
							reqMsg.put("fixedcolumns", fixedColumns.toURLQueryString(""));

							break;
						}
					}
				}
			}

			String impTemplateFile = (String) table.getJSONProp("imptplfile");

			if (Validator.isNotNull(impTemplateFile)) {
				String downloadPath = ConfigValues.WEB_ROOT + "/download";
				File file = new File(downloadPath, impTemplateFile);
				// A configured template that is missing on disk is logged and dropped, so the
				// generated name below is used instead.
				if (!file.exists()) {
					logger.warn("Not find {} though props imptplfile of table {} set this", file.getAbsolutePath(),
							table.getName());
					impTemplateFile = null;
				}
			}

			// Without a usable configured file, the name from ExcelUtil plus ".xlsx" is used.
			if (Validator.isNull(impTemplateFile))
				impTemplateFile = ExcelUtil.getTemplateFileName(table) + ".xlsx";

			// Both URLs start with the servlet context path, so they stay correct when the
			// application is not deployed at root.
			reqMsg.put("url", WebUtils.getServletContext().getContextPath() + "/download/" + impTemplateFile);

			reqMsg.put("importUrl",
					WebUtils.getServletContext().getContextPath() + "/servlets/binserv/ImportTableTemplate");

			reqMsg.put("udxColumns", udxColumns);

			JSONObject result = new JSONObject();

			result.put("result", reqMsg);

			vh.put("code", CmdResult.SUCCESS.getCode());

			vh.put("message", MessagesHolder.getInstance().translateMessage("@complete@", usr.getLocale()));

			vh.put("restResult", result);

			return vh;

		} catch (Throwable t) {

			// Any failure, including one while building the URLs, is wrapped in NDSException with
			// the original as cause.
			throw new NDSException(t.getMessage(), t);

		}

	}

}
