/*
 * Handles the admin "tail n" shell command, which shows the last n lines of the server log. The
 * argument and environment are checked first, and any failure returns code -1 with a message.
 * Otherwise an external tail command writes its output to a timestamped file in a per-user folder.
 * That file is read back into an escaped pre block and returned with a download URL for it.
 */
package com.cyrelix.nea.core.web.shell;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.schema.ClientManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.CommandExecuter;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.SystemUtils;
import org.json.JSONObject;

@Shell(alias = "tail", admin = true, help = "tail [n] 显示server.log的最近n行信息")
public class Tail extends AbstractShellCmd {

	@Override
	protected JSONObject process(String args, JSONObject envObj) throws Exception {

		JSONObject json = new JSONObject();
		// validateEnv returns null when every check passes, otherwise the first error message.
		String error = validateEnv(args);
		if (Validator.isNotNull(error)) {
			json.put("message", error);
			json.put("code", -1);
			return json;
		}

		// The argument has already passed the number check, so it normally parses; -1 is the
		// fallback.
		int number = Tools.getInt(args, -1);
		String logPath = getServerLogPath();
		// Output folder is DIR_NEA_ROOT/home/<default client domain>/<user id>, created with
		// parents if missing.
		String outputFolder = ConfigValues.DIR_NEA_ROOT + File.separator + "home" + File.separator
				+ ClientManager.getInstance().getDefaultClient().getDomain() + File.separator + userWeb.getUserId();
		if (!new File(outputFolder).exists()) {
			new File(outputFolder).mkdirs();
		}
		// The file name is "tail" plus a yyyyMMddHHmmss timestamp plus ".log", so runs in
		// different seconds get separate files.
		File tmpFile = new File(outputFolder + File.separator + "tail"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".log");
		CommandExecuter executer = new CommandExecuter(tmpFile.getAbsolutePath());
		String command = tailCmd(number, logPath);
		logger.debug("{} > {}", command, tmpFile.getAbsolutePath());
		executer.run(command);
		// checkFile is given the output path and the message to report if that file cannot be
		// used.
		checkFile(tmpFile.getAbsolutePath(),
				"Fail to create output file, check your permssion or system path for tail command");

		new JSONObject();
		StringBuilder message = new StringBuilder();
		message.append("<pre>")
				.append(StringUtils.escapeHTMLTags(Tools.readFile(tmpFile.getPath(), "UTF-8"), false))
				.append("</pre>");
		json.put("message", message.toString());
		// Only the file name goes to the GetFile servlet, so the link depends on that servlet
		// resolving it; target _blank opens it in a new window.
		json.put("fileurl", WebUtils.getServletContext().getContextPath() + "/servlets/binserv/GetFile?filename="
				+ tmpFile.getName());
		json.put("target", "_blank");
		json.put("code", 0);
		return json;
	}

	/**
	 * On Windows the command goes through "cmd /c" and depends on the tail.exe that validateEnv
	 * looks for under C:\mksnt.
	 */
	private String tailCmd(int lines, String serverLogPath) {
		String cmd = null;

		if (SystemUtils.IS_OS_WINDOWS) {
			cmd = "cmd /c tail -n " + lines + " " + serverLogPath;
		} else {
			cmd = "tail -n " + lines + " " + serverLogPath;
		}

		return cmd;
	}

	/**
	 * Checks run in order: non-empty numeric argument, the Windows tail install, a resolvable log
	 * path, then an existing log file.
	 */
	private String validateEnv(String param) throws NDSException {
		String error = null;
		if (Validator.isNull(param)) {
			error = "需要输入返回的行数，示例: tail 1000";
			return error;
		} else if (!Validator.isNumber(param)) {
			error = "需要输入返回的行数，示例: tail 1000";
			return error;
		}
		if (SystemUtils.IS_OS_WINDOWS) {
			File dir = new File("C:\\mksnt");
			if (!dir.exists()) {
				error = "please install mksnt plugin by mint!";
				return error;
			}
			File file = new File("C:\\mksnt\\tail.exe");
			if (!file.exists()) {
				error = "please check tail.exe in c:/mksnt ";
				return error;
			}
		}

		String logPath = getServerLogPath();
		if (logPath == null) {
			return "server.log not found, check ConfigValues.DIR_NEA_ROOT=" + ConfigValues.DIR_NEA_ROOT;
		}
		File logFile = new File(logPath);
		if (!logFile.exists()) {
			error = "Please check " + logFile.getAbsolutePath();
			return error;
		}
		return null;
	}

}
