/*
 * Callback for query rows: isObjectRow tells which handleRow overload should receive each row, and
 * init takes the result's column metadata.
 */
package com.cyrelix.nea.core.query;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ObjectResultHandler {
    public boolean isObjectRow();
    public void handleRow(JSONObject jo)
    	throws Exception;
    public void handleRow(JSONArray ja)
    	throws Exception;
    public void init(ResultSetMetaData meta)
    	throws SQLException;
}
