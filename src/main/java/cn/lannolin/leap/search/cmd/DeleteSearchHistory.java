/*
 * Clears the current user's recent-search history for one column link, given as "clink" in the
 * request, by deleting its Redis key and then reporting success.
 */
package cn.lannolin.leap.search.cmd;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.util.RedisUtils;

import org.json.JSONObject;

public class DeleteSearchHistory extends BaseSearchCmdHandler {

    private String getRecentKey(ColumnLink clink) {
        // The key is scoped per user and per thread-bound schema, and the link text is lowercased
        // so that case variants map to the same key.
        return "portal:soc:" + userWeb.getUserId() + ":" + Database.getInstance().getLocalThreadSchema() + ":" + clink.toString().toLowerCase() + ":recent";
    }

    @Override
    public CmdResult execute(JSONObject jo) throws Exception {
        String columnLink = getString(jo, "clink");
        ColumnLink clink = new ColumnLink(columnLink);
        String recentKey = getRecentKey(clink);
        RedisUtils.delKey(recentKey);
        return CmdResult.SUCCESS;
    }
}
