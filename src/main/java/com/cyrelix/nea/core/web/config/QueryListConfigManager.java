package com.cyrelix.nea.core.web.config;

import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of the {@link QueryListConfig}s by schema, table and qlc name. A qlc name is the name of
 * an ad_sql row whose value lists the columns, as a JSON array of column names (or links
 * "TABLE.COL.COL"), or as an object {"columns":[...]}; an empty name, or one with no ad_sql row,
 * gives the table's default list columns. Cleared when the table definitions are reloaded.
 */
public class QueryListConfigManager {
	private static final Logger logger = LoggerFactory.getLogger(QueryListConfigManager.class);

	private static final QueryListConfigManager instance = new QueryListConfigManager();

	private final ConcurrentHashMap<String, QueryListConfig> configs = new ConcurrentHashMap<>();

	private QueryListConfigManager() {
	}

	public static QueryListConfigManager getInstance() {
		return instance;
	}

	/**
	 * @param tableId id of the table the list shows
	 * @param qlcName name of the qlc, may be null or empty for the default columns
	 */
	public QueryListConfig getQueryListConfig(int tableId, String qlcName) {
		// Surrounding spaces are trimmed, so " a " and "a" share one cache entry.
		String name = Validator.isNull(qlcName) ? "" : qlcName.trim();
		// The thread's schema is part of the key, so the same table id in two schemas is cached
		// apart. The default columns of table 12 in schema s1 use "s1:12:".
		String key = Database.getInstance().getLocalThreadSchema() + ":" + tableId + ":" + name;
		// Each key is loaded once. A load that throws caches nothing, so the next call tries
		// again. A name with no ad_sql row stays cached as the default until clearAll.
		return configs.computeIfAbsent(key, k -> load(tableId, name));
	}

	private QueryListConfig load(int tableId, String name) {
		List<String> columns = null;
		if (name.length() > 0) {
			String value = AdSqlUtils.getValue(name);
			if (Validator.isNotNull(value)) {
				String v = value.trim();
				// A value starting with "{" is read as an object. A missing or non-array "columns"
				// gives null, which means the default columns.
				JSONArray ja = v.startsWith("{") ? new JSONObject(v).optJSONArray("columns") : new JSONArray(v);
				if (ja != null) {
					columns = new ArrayList<>();
					for (int i = 0; i < ja.length(); i++) {
						// Each element must be a JSON string.
						columns.add(ja.getString(i));
					}
				}
			} else {
				logger.debug("no ad_sql#{} for qlc, using default list columns of table {}", name, tableId);
			}
		}
		return new QueryListConfig(tableId, name, columns);
	}

	/**
	 * Drops every cached config.
	 */
	public void clearAll() {
		configs.clear();
	}
}
