/*
 * Holds query rows as a JSON array together with each column's label, SQL type, scale and
 * precision, read once from JDBC metadata when the object is built. The getters return the stored
 * arrays themselves, so changes a caller makes to them are seen by every other holder.
 */
package com.cyrelix.nea.core.query;

import com.cyrelix.nea.util.JSONUtils;

import java.sql.ResultSetMetaData;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONResultSet {
    private JSONArray data;
    private String[] columnNames;
    private int[] columnTypes;
    private int scales[];
    private int precisions[];

    public JSONResultSet(JSONArray data, ResultSetMetaData meta)
            throws Exception {
        this.data = data;
        init(meta);
    }

    private void init(ResultSetMetaData meta)
            throws Exception {
        columnNames = new String[meta.getColumnCount()];
        columnTypes = new int[meta.getColumnCount()];
        scales = new int[meta.getColumnCount()];
        precisions = new int[meta.getColumnCount()];

        // JDBC numbers columns from 1, so column i lands at index i-1; with three columns the
        // arrays fill indexes 0, 1 and 2.
        for (int i=1; i<=meta.getColumnCount(); i++) {
            columnNames[i-1] = meta.getColumnLabel(i);
            columnTypes[i-1] = meta.getColumnType(i);
            scales[i-1] = meta.getScale(i);
            precisions[i-1] = meta.getPrecision(i);
        }
    }

    public JSONArray getData() {
        return data;
    }

    public int[] getScales() {
        return scales;
    }

    public int[] getPrecisions() {
        return precisions;
    }

    public int[] getColumnTypes() {
        return columnTypes;
    }

    public String[] getColumnLabels() {
        return columnNames;
    }

    public JSONArray getColumnLabelArray()
            throws JSONException {
        return JSONUtils.toJSONArrayPrimitive(columnNames);
    }

}
