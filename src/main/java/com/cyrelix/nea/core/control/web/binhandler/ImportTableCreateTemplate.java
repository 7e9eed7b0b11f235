/*
 * Builds an Excel import template for the table and record named in the request and returns the
 * template file names as JSON. A guest gets an authorization-failure result instead. Otherwise an
 * ExcelTemplateManager rooted at WEB_ROOT/download creates the template, plus a second size
 * template when the fair.export_excel_size setting is on. Any failure becomes code -1 with a
 * message, and writer sends the result's REST form and closes the stream.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.common.fair.CmdResult;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.excel.ExcelTemplateManager;
import com.cyrelix.nea.core.rest.SipStatus;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportTableCreateTemplate implements BinaryHandler{

	/**
	 * Set only in init, so process relies on init having been called first.
	 */
	private Logger logger;

	@Override
	public void init(ServletContext context) {
		logger = LoggerFactory.getLogger(this.getClass().getName());
	}

	/** 
	 * 根据表名及其条件，生成对应导入导出的excel导入模版
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		UserWebImpl userweb = WebUtils.getUser(request);
		
		if (userweb.isGuest()) {// 用户没有登录
			// The code falls back to 1009 when the status code cannot be read as an int.
			CmdResult cmdResult = new CmdResult(Tools.getInt(SipStatus.AUTH_FAILD.getCode(),1009),
					MessagesHolder.getInstance().translateMessage("@guest-pls-login@", userweb.getLocale()));
			writer(response,cmdResult);
			return;
		}

		CmdResult cmdResult = null;
		try {
			// Missing or non-numeric parameters become -1 and are passed to the manager as they
			// are.
			int tableId = Tools.getInt(request.getParameter("table"), -1);
			int objectId = Tools.getInt(request.getParameter("objectid"), -1);
			

			ExcelTemplateManager etm = new ExcelTemplateManager();
			String downloadPath = ConfigValues.WEB_ROOT + "/download";
			etm.init(downloadPath);

			String templateFileFullPath = etm.getTemplate(tableId, objectId, userweb);
			// Only the bare file name is returned; the full server path is not sent to the client.
			String templateFile = new File(templateFileFullPath).getName();
			// Stays empty when size templates are off, so the templateSizeFile key is always
			// present in the reply.
			String templateSizeFile = "";
			
			boolean isSize = ConfigValues.get("fair.export_excel_size", false);
			if(isSize) {
				String templateSizeFileFullPath = etm.getSizeTemplate(tableId, objectId, userweb);
				templateSizeFile = new File(templateSizeFileFullPath).getName();
			}
			
			cmdResult = new CmdResult();
			cmdResult.setObject(new JSONObject().put("templateFile", templateFile).put("templateSizeFile", templateSizeFile));
		} catch (Throwable t) {
			cmdResult = new CmdResult();
			cmdResult.setCode(-1);
			logger.error("error create import excel request:" + t.getMessage(), t);
			
			// Messages from the project's own exceptions are treated as message keys and
			// translated for the user's locale; other messages are passed on raw.
			if (t instanceof NDSException || t instanceof NDSRuntimeException) {
				cmdResult.setMessage(MessagesHolder.getInstance().translateMessage(t.getMessage(), userweb.getLocale()));
			} else {
				cmdResult.setMessage(t.getMessage());
			}
		}

		// This runs on every path, so an error message that was already translated goes through
		// translateMessage a second time.
		cmdResult.setMessage(MessagesHolder.getInstance().translateMessage(cmdResult.getMessage(), userweb.getLocale()));
		writer(response,cmdResult);
		return;
	}

	private void writer(HttpServletResponse response,CmdResult cmdResult) throws IOException, JSONException {
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=utf-8");
		PrintWriter writer = response.getWriter();
		writer.print(cmdResult.getRestResult().toString());
		writer.flush();
		writer.close();
	}

}
