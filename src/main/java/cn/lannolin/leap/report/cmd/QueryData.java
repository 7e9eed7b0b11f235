package cn.lannolin.leap.report.cmd;

import cn.lannolin.leap.report.query.DataRequest;
import cn.lannolin.leap.report.query.DataResult;
import cn.lannolin.leap.report.query.QueryBuilder;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.JsonUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Pivot report: runs the DataRequest of the request (queryDef, pivotParam, filter, objectId and
 * masterTable by name) and answers the DataResult, or with "export": true writes it to an Excel
 * file of the user's folder and answers the file's download URL.
 */
public class QueryData extends CmdHandler {

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		// Removed before Jackson reads the request, so the Table field is never bound from JSON;
		// it is resolved by name instead.
		Object masterTable = jo.remove("masterTable");
		DataRequest request = JsonUtil.readValue(jo.toString(), DataRequest.class);
		if (masterTable != null) {
			request.setMasterTable(manager.findTable(masterTable));
		}
		QueryBuilder builder = new QueryBuilder(request, userWeb, conn);

		// A missing "export" means query.
		if (!jo.optBoolean("export", false)) {
			DataResult result = builder.doQuery();
			// rows is an org.json array, which Jackson does not write
			return new CmdResult(new JSONObject(JsonUtil.writeValueAsString(result)).put("rows", result.getRows()));
		}
		// getName keeps only the last path segment of the id, so the file stays in the user's
		// folder. The name is id, '_', a 14-digit timestamp and ".xlsx".
		String fileName = new File(String.valueOf(request.getQueryDef().getId())).getName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
		builder.doExportExcel(new File(userWeb.getWebFolder(), fileName).getAbsolutePath());
		JSONObject ret = new JSONObject();
		// The file name is URL-encoded because the id may hold characters not allowed in a query
		// string.
		ret.put("fileurl", WebUtils.getServletContext().getContextPath() + "/servlets/binserv/Download?filename="
				+ URLEncoder.encode(fileName, "UTF-8"));
		return new CmdResult(ret);
	}
}
