/*
 * Admin shell command that reads and changes system parameters. process parses -c into a
 * subcommand, joins the remaining words into one argument and dispatches it case-insensitively to
 * reload, get, set or rm. set and rm change only the in-memory Configurations of the user's data
 * source. get reads through ConfigValues and, for patterns, lists names from the ad_param table.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.StringHolder;

import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.TableManagerLoader;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;

import java.util.List;

import org.json.JSONObject;

@Shell(alias = "param", admin=true, help = "param -c [reload|get|set|rm|header] args <br/>"
        + "reload 重载参数，等同于reloadparam 命令<br/>"
        + "get [param] 将返回所有的名称匹配的参数，支持*号返回多值，没有*号表示全匹配<br/>"
        + "set [param]=[value] 单一值设置，注意这条命令不修改数据库，仅在当前schema的参数内存中生效<br/>"
        + "rm [param] 等同于set [param]=null<br/>"
        + "header [param]=[value] 作废，请访问header命令"
)
public class Param extends AbstractShellCmd {

    /**
     * The parameters-loaded message is published for the current thread's schema only after the
     * local configuration has been reloaded.
     */
    private JSONObject reload() {
        Database.getInstance().reloadLocalConfig();
        TableManagerLoader.publishParamLoadedMessage(Database.getInstance().getLocalThreadSchema());
        JSONObject jo = new JSONObject();
        jo.put("code", 0);
        jo.put("message", "Done");
        return jo;
    }

    /**
     * Stores an empty string under the name in the in-memory configuration; the database is not
     * changed.
     */
    private JSONObject rm(String param) {
        Configurations conf = Database.getInstance().getConfig(userWeb.getDataSource());
        conf.set(param,"");
        JSONObject jo = new JSONObject();
        jo.put("code",0);
        jo.put("message","set "+param+" to empty string");
        return jo;
    }

    private JSONObject set(String param) {
        Configurations conf = Database.getInstance().getConfig(userWeb.getDataSource());
        int idx = param.indexOf("=");
        // idx <= 0 rejects both a missing = and an empty name such as =x.
        if(idx<=0) {
            return errorObj("Need a=b format when set param");
        }
        // Splitting at the first = means a=b=c sets a to b=c, and a= sets a to the empty string.
        String pn = param.substring(0,idx);
        String value = param.substring(idx+1);
        if(Validator.isNull(value)) {
            value = "";
        }
        conf.set(pn, value);
        JSONObject jo = new JSONObject();
        jo.put("code",0);
        jo.put("message","Done");

        return jo;
    }

    private JSONObject get(String param) {
        String message;
        // Without * a single exact name is looked up and shown as name=value text.
        if(!param.contains("*")) {
            String value = ConfigValues.get(param);
            message =  param+"="+value;
        }else {
            // Each * becomes the SQL LIKE wildcard %, so db.* matches names starting with db.; an
            // underscore in the pattern also works as LIKE's single-character wildcard. Names and
            // values are HTML-escaped into a two-column table.
            String pvalue = param.replace('*','%');
            List headers = engine.doQueryList("select name from ad_param where name like ?",new Object[]{pvalue} ,conn);
            StringBuilder sb = new StringBuilder();
            sb.append("<table class='shell_result_sql_object'>");
            for(int i=0; i<headers.size(); i++) {
                String header = (String)headers.get(i);
                String value = ConfigValues.get(header);
                sb.append("<tr><td nowrap>")
                .append(StringUtils.escapeHTMLTags(header, true))
                .append("</td>")
                .append("<td>")
                .append(StringUtils.escapeHTMLTags(value, true))
                .append("</td></tr>");
            }
            sb.append("</table>");
            message = sb.toString();
        }
        JSONObject jo = new JSONObject();
        jo.put("code",0);
        jo.put("message", message);
        return jo;
    }

    @Override
    protected JSONObject process(String args, JSONObject envObj) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("code",0);

        // Empty input is answered with code 0, a hint and the help text, not an error.
        if(Validator.isNull(args)) {
            String message = "Need -c parameter for command to execute";
            jo.put("message", message);
            jo.put("help", getHelp(userWeb.getLocale()));
            return jo;
        }

        String [] arg = args.split(" ");
        StringHolder cmdHolder = new StringHolder();

        ArgParser parser = new ArgParser("");
        parser.addOption("-c %s #cmd name",cmdHolder);

        String query = null;
        String [] remain = parser.matchAllArgs(arg, 0, 0);
        if(remain!=null) {
            query = remain[0];
            for(int i=1; i<remain.length; i++){
                query+=" "+remain[i];
            }
        }

        String cmd = cmdHolder.value;
        String param = query==null?"":query.trim();

        if(Validator.isNull(cmd)){
            return errorObj("Please provide sub command using -c argument: "+args);
        }

        // Subcommands match case-insensitively; anything else, including header, returns an error
        // object.
        if("reload".equalsIgnoreCase(cmd)) {
            jo = reload();
        }else if("get".equalsIgnoreCase(cmd)) {
            jo = get(param);
        }else if("set".equalsIgnoreCase(cmd)){
            jo = set(param);
        }else if("rm".equalsIgnoreCase(cmd)){
            jo = rm(param);
        }else{
            return errorObj("Invalid cmd: "+cmd);
        }
        return jo;
    }

}
