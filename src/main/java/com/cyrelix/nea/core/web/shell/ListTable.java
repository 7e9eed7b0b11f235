/*
 * Handles the list/ls shell command: it turns a table name or search text into either a browser
 * navigation script or an HTML list of matching tables. The name comes from the -t option, else
 * the first leftover token, else the environment's "table" value. An exact table lookup that
 * passes the action and permission checks navigates straight to that table. When the lookup fails,
 * all tables are searched by name, description and alias, and up to 100 permitted matches are
 * kept.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.StringHolder;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

@Shell(alias = "list,ls", help = "list|ls [-t table|table] 显示数据列表,这是缺省命令")
public class ListTable extends AbstractShellCmd {
    @Override
    protected JSONObject process(String args, JSONObject envObj)
            throws Exception {
        // Arguments are split on single spaces, so consecutive spaces give empty tokens.
        String[] arg = args.split(" ");
        StringHolder tableHolder = new StringHolder();
        ArgParser parser = new ArgParser("");
        parser.addOption("-t %s #table name", tableHolder);

        String[] unmatched = parser.matchAllArgs(arg, 0, 0);
        // The first leftover token is used as the table name only when -t gave none, so "ls
        // orders" and "ls -t orders" behave the same.
        if (Validator.isNull(tableHolder.value) && unmatched != null) {
            tableHolder.value = unmatched[0];
        }
        if (Validator.isNull(tableHolder.value)) {
            tableHolder.value = envObj.optString("table");
        }
        Table table = null;
        if (Validator.isNotNull(tableHolder.value)) {
            table = TableManager.getInstance().findTable(tableHolder.value, true);
            JSONObject jo = new JSONObject();
            if (table != null) {
                // Both the table's action check and the user's permission on its security
                // directory must pass; an existing table that fails either gets a no-permission
                // reply rather than falling into the search below.
                if (table.isActionEnabled(0)
                        && ((UserWebImpl) envObj.get("userweb")).isPermissionEnabled(table.getSecurityDirectory(), 1)) {
                    jo.put("code", 0);
                    jo.put("script", "pc.navigate('" + table.getId() + "')");
                    return jo;
                } else {
                    jo.put("code", -1);
                    jo.put("message", "@no-permission@");
                    return jo;
                }
            } else {
                int count = 0;
                // Name and alias are compared with the upper-cased text, while the description is
                // compared with the raw args string as typed.
                String argUpper = tableHolder.value.toUpperCase();
                UserWebImpl userWeb = (UserWebImpl) envObj.get("userweb");
                Locale locale = userWeb.getLocale();

                String sd;
                ArrayList<Table> lst = new ArrayList<Table>();
                TableManager manager = TableManager.getInstance();
                String mark = null;
                for (Object obj : manager.getAllTables()) {
                    table = (Table) obj;
                    sd = null;
                    // A table whose security directory cannot be read is skipped instead of
                    // aborting the whole search.
                    try {
                        sd = table.getSecurityDirectory();
                    } catch (Throwable tx) {
                        continue;
                    }
                    // Child tables, tables failing the action or permission checks, and tables
                    // matching none of the three fields are all left out.
                    if (table.getParentTable() != null || 
                            !table.isActionEnabled(0)
                            || (!table.getName().contains(argUpper)
                                    && !table.getDescription(locale).contains(args)
                                    && (table.getAliasName() == null || !table.getAliasName().contains(argUpper)))
                            || !userWeb.isPermissionEnabled(sd, 1))
                        continue;
                    lst.add(table);
                    count++;
                    // The search stops at the 100th match, and the header then shows ">=100"
                    // instead of the exact count.
                    if (count == 100) {
                        mark = ">=100";
                        break;
                    }
                }

                // A single search hit navigates directly, exactly as an exact lookup would.
                if (lst.size() == 1) {
                    table = lst.get(0);
                    jo.put("code", 0);
                    jo.put("script", "pc.navigate('" + table.getId() + "')");
                } else if (lst.size() == 0) {
                    throw new NDSException("@cmd-argument-error@: Table not found");
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("<table border='0' width='390'><thead><tr><td><b>Matched(")
                    .append(mark == null ? String.valueOf(count) : mark)
                    .append(")</b></td><td></td><td></td><td></td></tr></thead>");
                    for (Table tb : lst) {
                        // Each row's link re-runs this command with "-t" and the table id, so
                        // choosing a row goes through the lookup path above.
                        sb.append("<tr><td><a href='javascript:pc.cmdexe(\"list -t " + tb.getId()
                                + "\")'>").append(tb.getDescription(locale)).append("</a></td><td>")
                                .append(tb.getName()).append("</td><td>")
                                .append(tb.getAliasName() == null ? "" : tb.getAliasName()).append("</td><td>")
                                .append("<a href='javascript:pc.ssv(").append(tb.getCategory().getSubSystem().getId()).append(")'>")
                                .append(tb.getCategory().getSubSystem().getDescription(locale)).append("</a>")
                                .append("</td></tr>");
                    }
                    sb.append("</table>");
                    jo.put("code", 0);
                    jo.put("message", sb.toString());
                }
                return jo;
            }
        } else {
            // Reached only when neither -t, a bare token nor the environment supplied a name.
            throw new NDSException("@cmd-argument-error@: Table not set");
        }
    }
}
