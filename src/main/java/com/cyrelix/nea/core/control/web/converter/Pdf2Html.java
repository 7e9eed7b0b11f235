/*
 * Converts a PDF attachment into HTML by running a configurable external command. convert checks
 * that the source exists, rejects unsafe names, builds the output directory from the table, column
 * and objectid parameters, creates message.log there, and runs the command. The exit code becomes
 * SUCCESS or a failure message that includes the command, and an IOException becomes its message.
 */
package com.cyrelix.nea.core.control.web.converter;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.web.AttachmentConverter;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.Attachment;
import com.cyrelix.nea.util.CommandExecuter;

import java.io.File;
import java.io.IOException;

/**
 * Converts a PDF attachment to HTML with an external command
 * */
public class Pdf2Html implements AttachmentConverter {

	@Override
	public String convert(Attachment att, DefaultWebEvent evt) {
		String filepath = att.getAttribute("srcfile").toString();
		String fileName = (String) evt.getParameterValue("filename");
		File f = new File(filepath);
		if (!f.exists()) {
			return "\u539f\u59cb\u6587\u4ef6\u4e0d\u5b58\u5728\uff01";
		}
		// Each substituted value is wrapped in double quotes in the command, so a quote inside a
		// value would end that quoting.
		if (filepath.contains("\"") || fileName != null && (fileName.contains("\"") || fileName.contains("/") || fileName.contains("\\"))) {
			return "Invalid filename";
		}
		String dest = generateDestPath(evt);
		if (dest == null) {
			return "Invalid table, column or objectid";
		}
		// Used when wxfair.conver.cmd is not configured; $dest$, $filepath$ and $index$ are its
		// placeholders.
		String defaultcmd = "C:/mksnt/pdf2htmlEX.exe --zoom 1.3 --data-dir c:\\mksnt\\data --embed cfijo --dest-dir $dest$ --bg-format jpg $filepath$ $index$.html";
		String cmdtmp = ConfigValues.get("wxfair.conver.cmd", defaultcmd);
		String cmd = cmdtmp.replace("$dest$", "\"" + dest + "\"")
				.replace("$filepath$", "\"" + filepath + "\"").replace("$index$", "\"" + fileName + "\"");
		try {
			CommandExecuter exec = new CommandExecuter(generateLogger(dest));
			int result = exec.run(cmd);
			if (result == 0) {
				return "SUCCESS";
			} else {
				return "\u547d\u4ee4\u6267\u884c\u5931\u8d25:\u68c0\u67e5\u547d\u4ee4" + cmd;
			}
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	private String generateDestPath(DefaultWebEvent event) {
		String table = event.getParameterValue("table").toString();
		String column = event.getParameterValue("column").toString();
		String objectid = event.getParameterValue("objectid").toString();
		// Any rejected part makes convert return its invalid table message without running
		// anything.
		if (!isSafeName(table) || !isSafeName(column) || !isSafeName(objectid))
			return null;
		// For table doc, column file and objectid 42 this is
		// WEB_ROOT/attachments/table/doc/column/file/id/42/f.
		File f = new File(ConfigValues.WEB_ROOT + "/attachments/table/"
				+ table + "/column/"
				+ column + "/id/"
				+ objectid + "/f/");
		if (!f.exists())
			f.mkdirs();
		return f.getAbsolutePath();
	}

	private static boolean isSafeName(String s) {
		// Allows one or more letters, digits, underscores, dots or hyphens, and excludes . and ..
		// so no part names the current or parent directory.
		return s.matches("[\\p{L}\\p{N}_.-]+") && !s.equals(".") && !s.equals("..");
	}

	private String generateLogger(String dest) throws IOException {
		File f = new File(dest + "/message.log");
		// An existing log file is left as is, so later runs for the same destination reuse it.
		f.createNewFile();
		return f.getAbsolutePath();
	}

}
