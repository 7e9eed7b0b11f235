/*
 * Caches, for each flagged column, its distinct non-null values ordered by how often they occur.
 * Entries live in a Redis hash keyed by schema name, with the column id as field, or in a local
 * Hashtable when isRedis is false; the constructor always sets isRedis to true. The first
 * getValues call registers the cache as a schema listener, so any later schema change wipes every
 * entry through reload, while clear drops only one table's columns.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

import redis.clients.jedis.Jedis;

public class ColumnValueCache implements SchemaListener{
    private static ColumnValueCache instance = null;

    /**
     * Set after registration with TableManager so the listener is added only once per instance.
     */
    private boolean isSchemaListenerAttached = false;

    private boolean isRedis;

    /**
     * Column id to loaded values; read only when isRedis is false, though reload always clears it.
     */
    private Hashtable<Integer, JSONArray> colValues = new Hashtable<Integer, JSONArray>();

    private ColumnValueCache() {
        isRedis = true;
    }

    public static ColumnValueCache getInstance() {
        if (instance == null)
            instance = new ColumnValueCache();
        return instance;

    }

    /**
     * Only columns whose obtain manner is "byPage" and whose "cache" prop is true count as cached;
     * clear uses this to choose which entries to drop.
     */
    public boolean isColumnValueCached(Column col) {
        return "byPage".equals(col.getObtainManner()) && Tools.getBoolean(col.getJSONProp("cache"), false);
    }

    public void clear(Table table) {
        ArrayList<Column> cols = new ArrayList<Column>();
        for (Column col : table.getAllColumns()) {
            if (isColumnValueCached(col))
                cols.add(col);
        }
        if (isRedis) {
            // The Jedis connection is closed in finally even when an hdel fails.
            Jedis jedis = WebUtils.getJedis();
            try {
                for (Column column : cols) {
                    jedis.hdel("columnvalues:" + TableManager.getInstance().getSchemaName(),
                            new String[] { String.valueOf(column.getId()) });
                }
            } finally {
                jedis.close();
            }
        } else {
            for (Column column : cols) {
                colValues.remove(column.getId());
            }
        }
    }

    /**
     * Runs a group-by query giving each value with its count, most frequent first, and keeps rows
     * up to text_auto_select_max_len (default 100; zero or below means no limit). Rows failing
     * Validator.isNotNull are skipped but still count toward the limit: with a limit of 100 and 3
     * such rows among the first 100, 97 values come back.
     */
    private JSONArray loadValues(Column col, Connection conn) {
        String sql = "select " + col.getName() + ", count(*) from " + col.getTable().getRealTableName() + " group by "
                + col.getName() + " order by count(*) desc";

        JSONArray ja = QueryEngine.getInstance().doQueryJSONArray(sql, new Object[0], conn);
        JSONArray al = new JSONArray();
        int maxLen = ConfigValues.get("text_auto_select_max_len", 100);
        if (maxLen <= 0)
            maxLen = Integer.MAX_VALUE;
        for (int i = 0; i < ja.length(); i++) {
            if (i >= maxLen)
                break;
            JSONArray row = ja.getJSONArray(i);
            String val = row.getString(0);
            if (Validator.isNotNull(val))
                al.put(val);
        }
        return al;
    }

    /**
     * Returns cached values, loading and storing them on a miss. With Redis the array is stored as
     * JSON text and parsed again on every hit, so each caller receives its own JSONArray.
     */
    public JSONArray getValues(Column col, Connection conn) {
        checkSchemaListenerAttached(conn);
        JSONArray val = null;
        if (isRedis) {
            Jedis jedis = WebUtils.getJedis();
            try {
                String value = jedis.hget("columnvalues:" + TableManager.getInstance().getSchemaName(),
                        String.valueOf(col.getId()));
                // A missing hash field means not yet loaded; an empty result is stored as "[]" and
                // counts as a hit afterwards.
                if (value == null) {
                    val = loadValues(col, conn);
                    value = val.toString();
                    jedis.hset("columnvalues:" + TableManager.getInstance().getSchemaName(),
                            String.valueOf(col.getId()), value);
                } else {
                    val = new JSONArray(value);
                }
            } finally {
                jedis.close();
            }
        } else {
            val = colValues.get(col.getId());
            if (val == null) {
                val = loadValues(col, conn);
                colValues.put(col.getId(), val);
            }
        }
        return val;
    }

    /**
     * Throws NDSRuntimeException while TableManager is not initialized; the flag then stays false,
     * so a later call tries registering again.
     */
    private void checkSchemaListenerAttached(Connection conn) {
        if (!isSchemaListenerAttached) {
            if (!TableManager.getInstance().isInitialized())
                throw new NDSRuntimeException("TableManager is not ready");
            TableManager.getInstance().addSchemaListener(this);
            isSchemaListenerAttached = true;
        }
    }

    /**
     * Deletes the whole Redis hash for the current schema, so every cached column is reloaded on
     * its next getValues.
     */
    public void reload() {
        colValues.clear();
        if (isRedis) {
            Jedis jedis = WebUtils.getJedis();
            try {
                jedis.del("columnvalues:" + TableManager.getInstance().getSchemaName());
            } finally {
                jedis.close();
            }
        }
    }

    public void schemaChanged() {
        reload();
    }
}
