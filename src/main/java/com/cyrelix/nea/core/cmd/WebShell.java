/*
 * Runs one line typed into the web shell: the first word, lowercased, picks a ShellCmd through
 * WebShellUtils, and the rest of the line becomes that command's argument string. A configured
 * blacklist is checked before the lookup. An unknown name is handed to the list command together
 * with the whole line. The command gets an environment JSON with the request, response, user,
 * connection and raw input, and any Throwable ends in the reply built by getHelpPage.
 */
package com.cyrelix.nea.core.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.web.shell.ShellCmd;
import com.cyrelix.nea.core.web.shell.WebShellUtils;
import com.cyrelix.nea.util.Validator;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Execute web shell command.
 *
 */
public class WebShell extends CmdHandler {
    /**
     * Construct the help str from command and error.
     */
    private JSONObject getHelpPage(String error, ShellCmd cmd) throws Exception {
        // Builds the failure reply with code -1, the error text translated to the user's locale,
        // and the help of cmd. The help is an empty string when cmd is null, which happens when
        // execute fails before the command lookup.
        JSONObject ret = new JSONObject();

        ret.put("message", MessagesHolder.getInstance().translateMessage(error,
                userWeb.getLocale()));
        ret.put("code", -1);
        ret.put("help", (cmd == null) ? "" : cmd.getHelp(userWeb.getLocale()));
        ret.put("schema", Database.getInstance().getLocalThreadSchema());

        return ret;
    }

    /**
     * Execute the command line, pass the JSON content to command as environment.
     * 
     * @see com.cyrelix.nea.core.control.ejb.CmdHandler#execute(org.json.JSONObject)
     */
    @Override
    public CmdResult execute(JSONObject jo) throws Exception {
        HttpServletRequest req = event.getContext().getHttpServletRequest();

        JSONObject ret = new JSONObject();
        String cmdline = getString(jo, "cmdline").trim();

        logger.debug(cmdline);

        ShellCmd cmd = null;

        try {
            // <class name><space><cmd string>
            String[] cmdparams = cmdline.split("[\t ]", 2);

            // The limit of 2 splits only at the first tab or space. For example, "list a b" gives
            // the name "list" and the argument "a b", and a line without whitespace gives a
            // one-element array.
            String cmdName = cmdparams[0].toLowerCase();

            // 黑名单，白名单中不允许的命令
            String blackList = ConfigValues.get("portal.webshell.blacklist");

            if (Validator.isNotNull(blackList)) {
                // Config entries are comma-separated, lowercased and trimmed before an exact
                // comparison, so " Foo" in the blacklist blocks "foo". A match returns code 0 at
                // once, so the command is neither run nor registered.
                if (Arrays.stream(blackList.toLowerCase().split(",")).anyMatch(str -> cmdName.equals(str.trim()))) {
                    ret.put("code", 0).put("message", "cmd " + cmdName + " is in blacklist, permission denied.");

                    CmdResult cr = new CmdResult();
                    cr.setObject(ret);

                    return cr;
                }
            }

            cmd = WebShellUtils.getCommand(cmdName);

            String args;

            if (cmd == null) {
                // The fallback list command receives the whole trimmed line, not just the text
                // after the first word.
                cmd = WebShellUtils.getCommand("list");
                args = cmdline;
            } else {
                args = cmdparams.length > 1 ? cmdparams[1] : "";
            }

            JSONObject envObj = new JSONObject();

            envObj.put("jsonobj", jo);
            envObj.put("request", req);
            envObj.put("response", event.getContext().getHttpServletResponse());
            envObj.put("userweb", userWeb);
            envObj.put("connection", conn);
            envObj.put("cmdline", cmdline);

            if (jo.has("json")) {
                envObj.put("json", jo.getBoolean("json"));
            }

            ret = cmd.execute(args, envObj);

            Object msg = ret.opt("message");

            // translate the message if need
            if (msg != null && msg instanceof String && Validator.isNotNull((String) msg)) {
                ret.put("message", MessagesHolder.getInstance().translateMessage(
                        (String) msg, userWeb.getLocale()));
            }

            // register the shell commad in the context
            userWeb.registerShellCmd(cmdline);
        } catch (Throwable t) {
            // Errors thrown by the command itself land here too. The registerShellCmd call above
            // is then skipped.
            logger.error("Fail to load " + cmdline, t);
            // get the command error cause to display
            ret = getHelpPage(t.getMessage(), cmd);
        }

        CmdResult cr = new CmdResult();
        cr.setObject(ret);

        return cr;
    }
}
