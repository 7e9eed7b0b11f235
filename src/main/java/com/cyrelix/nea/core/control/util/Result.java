package com.cyrelix.nea.core.control.util;

import org.json.JSONObject;

/**
 * The answer of the AJAX entry (binhandler Handle): {"code":0,"message":"...","callbackEvent":"...","data":{...}}.
 * code 0 means done; callbackEvent names the client event to fire with the answer.
 */
public class Result {
	private int code;
	private String message;
	private String callbackEvent;
	private Object data;

	public Result() {
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCallbackEvent(String callbackEvent) {
		this.callbackEvent = callbackEvent;
	}

	/**
	 * @param data the result data for the client (a JSONObject, JSONArray or plain value)
	 */
	public void setData(Object data) {
		this.data = data;
	}

	public String toJSONString() {
		JSONObject jo = new JSONObject();
		jo.put("code", code);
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
