package com.cyrelix.nea.core.control.util;

import org.json.JSONObject;
import lombok.Setter;

/**
 * The answer of the AJAX entry (binhandler Handle): {"code":0,"message":"...","callbackEvent":"...","data":{...}}.
 * code 0 means done; callbackEvent names the client event to fire with the answer.
 */
@Setter
public class Result {
	private int code;
	private String message;
	private String callbackEvent;
	/** the result data for the client (a JSONObject, JSONArray or plain value) */
	private Object data;

	public Result() {
	}

	public String toJSONString() {
		JSONObject jo = new JSONObject();
		jo.put("code", code);
		// A null message is written as JSON null so the key is always present; callbackEvent and
		// data are left out when null.
		jo.put("message", message == null ? JSONObject.NULL : message);
		if (callbackEvent != null) {
			jo.put("callbackEvent", callbackEvent);
		}
		if (data != null) {
			jo.put("data", data);
		}
		return jo.toString();
	}
}
