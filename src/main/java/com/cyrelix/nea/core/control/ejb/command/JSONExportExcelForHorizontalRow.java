package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Runs ExportExcelForHorizontalRow from a JSON request: the table and its query as
 * AjaxUtils.parseRestQuery reads them ("table", "params", "columns", "orderby", ...) and the flags
 * "showname", "ak", "pk", "import_fmt" as JSON booleans. The file goes to the user's folder; the
 * answer holds its download url as "url".
 */
public class JSONExportExcelForHorizontalRow extends Command {

	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		UserWebImpl userWeb = event.getContext().getUserWeb();
		// Guests are refused before any query is parsed.
		if (userWeb.isGuest()) {
			throw new NDSException("login-first");
		}
		JSONObject jo = event.getJSONObject();
		QueryRequestImpl req = AjaxUtils.parseRestQuery(jo, userWeb.getSession(), userWeb.getUserId(), userWeb.getLocale());
		// The name is the table name plus the time to the second, e.g. "T_yyyyMMddHHmmss.xlsx";
		// the extension follows the configured Excel format.
		String fileName = req.getMainTable().getName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ (ConfigValues.EXCEL_DEFAULT_XLSX ? ".xlsx" : ".xls");

		DefaultWebEvent export = new DefaultWebEvent("CommandEvent", event.getContext());
		export.setParameter("command", "ExportExcelForHorizontalRow");
		export.setParameter("request", req);
		export.setParameter("sql", req.toSQL());
		export.setParameter("location", userWeb.getWebFolder().getAbsolutePath());
		export.setParameter("filename", fileName);
		// A flag that is missing or not a boolean is passed as false.
		for (String flag : new String[] { "showname", "ak", "pk", "import_fmt" }) {
			export.setParameter(flag, Boolean.valueOf(jo.optBoolean(flag)));
		}
		ValueHolder vh = helper.handleEvent(export);
		// The file name is URL-encoded because it goes into the query string; schema tells the
		// download which data source the user is on.
		vh.put("url", WebUtils.getServletContext().getContextPath() + "/servlets/binserv/Download?filename="
				+ URLEncoder.encode(fileName, StandardCharsets.UTF_8) + "&schema=" + userWeb.getDataSource());
		return vh;
	}
}
