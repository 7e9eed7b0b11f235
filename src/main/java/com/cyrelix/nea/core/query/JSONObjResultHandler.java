package com.cyrelix.nea.core.query;

import java.sql.ResultSetMetaData;

import org.json.JSONArray;

/**
 * Base for handlers that take rows as JSONObject; subclasses implement only handleRow(JSONObject),
 * the array form and init are no-ops.
 */
public abstract class JSONObjResultHandler implements ObjectResultHandler {

	@Override
	public boolean isObjectRow() {
		return true;
	}

	@Override
	public void handleRow(JSONArray ja) throws Exception {
		// not used here, implement when overwrite
	}

	@Override
	public void init(ResultSetMetaData meta) {
		// do nothing
	}

}
