/*
 * Shell command that opens the new-record form for a table once the user has insert rights,
 * returning a client script rather than creating anything itself.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.StringHolder;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import org.json.JSONObject;

@Shell(alias="add", help="add [-t table] 打开新增界面"
)
public class NewObject extends AbstractShellCmd {
    @Override
    protected JSONObject process(String args, JSONObject envObj) throws Exception {
        String [] arg = args.split(" ");

        StringHolder tableHolder = new StringHolder();
        ArgParser parser = new ArgParser("");
        parser.addOption("-t %s #table name",tableHolder);


        String [] remain = parser.matchAllArgs(arg, 0, 0);
        // The table name comes from -t, else the first leftover word, else the table key of
        // envObj; any further words are ignored.
        if( Validator.isNull(tableHolder.value) && remain!=null) {
            tableHolder.value =  remain[0];
        }

        if (Validator.isNull( tableHolder.value) ){
            tableHolder.value = envObj.optString("table");
        }

        Table table = null;
        if(Validator.isNotNull(tableHolder.value)){
            table = TableManager.getInstance().findTable(tableHolder.value,true);
        }
        JSONObject jo = new JSONObject();
        if(table!=null){
            // action 1 and permission 3: insert access
            if(!table.isActionEnabled(1) || !((UserWebImpl)envObj.get("userweb")).isPermissionEnabled(table.getSecurityDirectory(), 3)){
                jo.put("code", -1);
                jo.put("message", "@no-permission@");
                return jo;
            }
            jo.put("code",0);
            // A record id of -1 is passed to pc.fk, where ModifyObject passes the id of an
            // existing record.
            jo.put("script","pc.fk("+table.getId()+",-1)");
            return jo;
        }else{
            // An unknown name, or no name at all, ends in an exception rather than a code -1
            // reply.
            throw new NDSException("@cmd-argument-error@: Table not found" );
        }
    }


}
