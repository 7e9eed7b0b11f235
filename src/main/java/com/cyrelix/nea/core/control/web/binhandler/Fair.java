package com.cyrelix.nea.core.control.web.binhandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON command entry of Request whose answer is always the JSON array of the results, one
 * per transaction, even for a single event; subclasses print it their own way (printMessage).
 */
public class Fair extends Request {

	/**
	 * The batch flag is ignored here, so even a single answer goes out as a one-element array,
	 * e.g. [{"code":0,"message":""}].
	 */
	@Override
	protected String toMessage(List<JSONObject> answers, boolean batch) {
		return new JSONArray(answers).toString();
	}
}
