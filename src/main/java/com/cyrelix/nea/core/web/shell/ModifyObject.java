/*
 * Shell command that opens the first record of a table that matches a query. It reads -t and -z
 * from the argument words and joins the rest into the query. It takes the table from -t or the
 * session environment and checks read rights. It then returns either a not-found message or a
 * script that opens the record.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.BooleanHolder;
import argparser.StringHolder;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import org.json.JSONObject;

@Shell(alias="open,show,modify,update,mo", help="open|show|modify|update|mo [-t table] [-z] query 打开符合条件的第一个对象, query可以是id或ak值"
)
public class ModifyObject extends AbstractShellCmd {


    @Override
    protected JSONObject process(String args, JSONObject envObj) throws Exception {
        String [] arg = args.split(" ");

        StringHolder tableHolder = new StringHolder();
        ArgParser parser = new ArgParser("");
        parser.addOption("-t %s #table name",tableHolder);
        BooleanHolder fuzzyHolder = new BooleanHolder();
        parser.addOption("-z %v #fuzzy",fuzzyHolder);
        String query = null;


        // Words not taken by -t or -z are joined back with single spaces, so a query may hold
        // spaces.
        String [] remain = parser.matchAllArgs(arg, 0, 0);
        if(remain!=null) {
            query = remain[0];
            for(int i=1; i<remain.length; i++){
                query+=" "+remain[i];
            }
        }

        if(Validator.isNull(query)){
            throw new NDSException("@cmd-argument-error@: empty query");
        }
        query = query.trim();
        // Without -t the table falls back to the table key of envObj.
        if (Validator.isNull(tableHolder.value)){
            tableHolder.value = envObj.optString("table");
        }

        Table table = null;
        if (Validator.isNotNull(tableHolder.value)){
            table = TableManager.getInstance().findTable(tableHolder.value,true);
        }
        JSONObject jo = new JSONObject();
        int id = -1;
        if(table!=null){
            UserWebImpl userWeb = (UserWebImpl)envObj.get("userweb");
            // action 0 and permission 1: read access
            if(!table.isActionEnabled(0) || !userWeb.isPermissionEnabled(table.getSecurityDirectory(), 1)){
                jo.put("code", -1);
                jo.put("message", "@no-permission@");
                return jo;
            }
            // loadFirstId gets the query, the fuzzy flag, 1 and the default range. A result of -1
            // means nothing matched, which still returns code 0 with a message, not an error.
            id = loadFirstId(table, query, fuzzyHolder.value, 1, QueryUtils.DEFAULT_RANGE,userWeb);
            if (id == -1){
                jo.put("message", "@object-not-found@:"+query);
            }else{
                // The client script gets the table id and the found record id.
                jo.put("script","pc.fk("+table.getId()+","+id+")");
            }
            jo.put("code",0);
            return jo;
        }else{
            throw new NDSException("@cmd-argument-error@: Table not found");
        }
    }

}
