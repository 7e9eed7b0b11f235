/*
 * Ranks the tables a user opened most, by counting that user's rows in the click log u_clk per
 * table in each given schema. The counts from all the schemas are merged into one list, sorted by
 * count descending and cut to the requested size. A schema whose query fails adds nothing instead
 * of stopping the rest.
 */
package com.cyrelix.nea.core.security;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户常用的表：按点击日志 u_clk 统计
 */
public class AccessManager {
	private static final Logger logger = LoggerFactory.getLogger(AccessManager.class);
	/**
	 * Gives one row per table: column 1 the table id, column 2 the number of clicks since the
	 * cutoff time, highest first.
	 */
	private static final String SQL = "select ad_table_id, count(*) from u_clk where user_id=? and logtime>? "
			+ "group by ad_table_id order by 2 desc";
	private static AccessManager instance = new AccessManager();

	private AccessManager() {
	}

	public static AccessManager getInstance() {
		return instance;
	}

	/**
	 * @param range days to look back, also the count of tables returned
	 * @return tables the user opened most in the last range days, most used first
	 */
	public List<AccessCount> getFrequentTables(Set<String> schemas, int userId, int range) {
		List<AccessCount> list = new ArrayList<>();
		QueryEngine engine = QueryEngine.getInstance();
		for (String schema : schemas) {
			try (Connection conn = engine.getConnection(schema)) {
				// The cutoff is range days back; the multiplier is a long so that, for example, 30
				// days gives 2,592,000,000 ms without overflowing int.
				JSONArray rows = engine.doQueryJSONArray(SQL, new Object[] { userId, new Date(System.currentTimeMillis() - range * 86400000L) }, conn);
				for (int i = 0; i < rows.length(); i++) {
					JSONArray row = rows.getJSONArray(i);
					list.add(new AccessCount(schema, row.getInt(0), row.getInt(1)));
				}
			} catch (Exception e) {
				// Logged only at debug, so a schema without the log table or with a connection
				// failure is skipped quietly.
				logger.debug("No access log of schema {}: {}", schema, e.getMessage());
			}
		}
		// The sort runs across all schemas together, so per-schema ordering from the SQL does not
		// decide the final order.
		list.sort(Comparator.comparingInt(AccessCount::getCount).reversed());
		// The sublist is copied so the result does not stay a view over the larger list.
		return list.size() > range ? new ArrayList<>(list.subList(0, range)) : list;
	}

	public static class AccessCount {
		private String schema;
		private int tableId;
		private int count;

		public AccessCount(String schema, int tableId, int count) {
			this.schema = schema;
			this.tableId = tableId;
			this.count = count;
		}

		public String getSchema() {
			return schema;
		}

		/**
		 * @return null when the table is not in the schema (any more)
		 */
		public Table getTable() {
			try {
				return TableManager.getInstance(schema).getTable(tableId);
			} catch (Exception e) {
				// Any failure of the lookup, not only a missing table, yields null.
				return null;
			}
		}

		public int getCount() {
			return count;
		}
	}
}
