package com.cyrelix.nea.core.web.shell;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A command of the web shell, run by the CmdHandler WebShell.
 */
public interface ShellCmd {
	/**
	 * @param args the command line without the command name
	 * @param envObj jsonobj (the request JSON), request, response, userweb, connection, cmdline and
	 *            optionally json
	 * @return {code, message?, help?, script?, ...}
	 */
	public JSONObject execute(String args, JSONObject envObj) throws Exception;

	/**
	 * Help text of the command in the locale
	 */
	public String getHelp(Locale locale);
}
