package cn.lannolin.leap.search.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.schema.Database;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索类命令的基类
 */
public abstract class BaseSearchCmdHandler extends CmdHandler {

	/**
	 * @param allSchemas true: every schema registered in Database; false: only the schema of the
	 *            current thread (user's data source)
	 * @return schema key -> Schema, in registration order
	 */
	protected Map<String, Schema> getSchemas(boolean allSchemas) {
		Database db = Database.getInstance();
		Map<String, Schema> schemas = new LinkedHashMap<>();
		if (allSchemas) {
			JSONArray rows = db.getSchemas();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String key = row.getString("key");
				// desc becomes an empty string when missing. A repeated key keeps its first
				// position in the map but takes the later Schema.
				schemas.put(key, new Schema(key, row.optString("desc")));
			}
		} else {
			String key = db.getLocalThreadSchema();
			schemas.put(key, new Schema(key, db.getSchemaInfo(key).optString("desc")));
		}
		return schemas;
	}
}
