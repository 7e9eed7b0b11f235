/*
 * Builds the search form's quick-pick list of tables for the current user from their frequently
 * accessed tables and their favorites, across the schemas returned by getSchemas(false). Both
 * sources are mapped to the same JSON shape (table name, localized description, schema, id, alias,
 * icon). Entries whose table cannot be resolved are dropped, and the first entry of each group
 * gets a localized groupTitle. The result holds favorites followed by frequent tables, plus an
 * admin flag, a singleSchema flag and the recent-history size.
 */
package cn.lannolin.leap.search.cmd;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.web.FavoriteManager;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.AccessManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class GetSearchFormConf extends BaseSearchCmdHandler {

    @Override
    public CmdResult execute(JSONObject jo) throws Exception {
        Map<String, Schema> schemas = this.getSchemas(false);
        // Fixed to true, so every entry built below carries an empty schemaDesc.
        boolean isOneSchema =true;
        // A missing, zero or negative range falls back to the configured short range, which
        // defaults to 7; for example, a request with no "range" gives 7.
        int range = jo.optInt("range", -1);
        if (range <= 0) {
            range = ConfigValues.get("portal.search.range.short", 7);
        }

        AccessManager manager = AccessManager.getInstance();
        // The same range is passed to the frequent-table lookup and later caps the number of
        // favorites, while the user id limits the lookup to this user.
        List<AccessManager.AccessCount> frequentCounts = manager.getFrequentTables(schemas.keySet(), userWeb.getUserId(), range);

        List<JSONObject> frequentList = frequentCounts.stream()
                .map((frequent) -> {
                    JSONObject freObj = null;
                    String schema = frequent.getSchema();
                    JSONObject schemaInfo = Database.getInstance().getSchemaInfo(schema);
                    String schemaDesc = schemaInfo.optString("desc");
                    if (schemaDesc != null) {
                        Table table = frequent.getTable();
                        // An entry whose table is null maps to null and is removed by the nonNull
                        // filter below.
                        if (table != null) {
                            freObj = new JSONObject();
                            freObj.put("table", table.getName())
                                    .put("desc", table.getDescription(userWeb.getLocale()))
                                    .put("schema", schema).put("schemaDesc", isOneSchema ? "":schemaDesc)
                                    .put("tableId", table.getId())
                                    .put("alias", table.getAliasName())
                                    .put("icon", table.getIconURL());
                        }
                    }
                    return freObj;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Only the first entry of a group gets groupTitle, which marks where that group begins in
        // the combined list; an empty list gets no title.
        if (frequentList.size() > 0) {
            frequentList.get(0).put("groupTitle", MessagesHolder._x("search.frequent.list"));
        }


        // Favorites are cut to range both before and after their tables are resolved, so
        // unresolved favorites can leave fewer than range entries.
        List<FavoriteManager.Favorite> favoriteListCounts = FavoriteManager.getInstance().list(schemas.keySet(), userWeb.getUserId()).
                stream().limit(range).collect(Collectors.toList());

        List<JSONObject> favoriteList = favoriteListCounts.stream()
                .map((fav) -> {
                    JSONObject favObj = null;
                    String schema = fav.getSchema();
                    JSONObject schemaInfo = Database.getInstance().getSchemaInfo(schema);
                    String schemaDesc = schemaInfo.optString("desc");
                    if (schemaDesc != null) {
                        TableManager tableManager = Database.getInstance().getTableManager(schema, true);
                        // Favorites hold only a table name, so the table is looked up through the
                        // schema's table manager, whereas frequent entries already carry a Table.
                        Table table = tableManager.findTable(fav.getTable());
                        if (table != null) {
                            favObj = new JSONObject();
                            favObj.put("table", table.getName())
                                    .put("desc", table.getDescription(userWeb.getLocale()))
                                    .put("schema", schema).put("schemaDesc", isOneSchema ? "":schemaDesc)
                                    .put("tableId", table.getId())
                                    .put("alias", table.getAliasName())
                                    .put("icon", table.getIconURL());

                        }
                    }
                    return favObj ;
                })
                .filter(Objects::nonNull)
                .limit(range)
                .collect(Collectors.toList());

        if (favoriteList.size() > 0) {
            favoriteList.get(0).put("groupTitle", MessagesHolder._x("search.favorite.list"));
        }

        // recentRange is only passed on to the client here and defaults to 10.
        int recentRange = ConfigValues.get("portal.search.recent.range", 10);
        JSONObject ret = new JSONObject();
        // favorites first, then frequently used tables
        ret.put("list",
                Stream.concat(favoriteList.stream(), frequentList.stream())
                        .collect(Collectors.toList()));
        ret.put("isAdmin", userWeb.isAdmin()).put("singleSchema", true).put("recentRange", recentRange);

        CmdResult cr = new CmdResult();
        cr.setObject(ret);
        return cr;
    }
}
