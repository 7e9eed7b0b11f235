package com.cyrelix.nea.core.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List all the users.
 * 
 *
 */
public class Whos extends CmdHandler {
	
	/**
	 * Execute a query to return all the users.
	 * 
	 * @see com.cyrelix.nea.core.control.ejb.CmdHandler#execute(org.json.JSONObject)
	 */
	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		// The returned request is discarded; the result is built only from the "users" and "attrs"
		// arrays in the input.
		event.getContext().getHttpServletRequest();
		
		JSONObject ret = new JSONObject();
		JSONArray objects = getObjectList("users", jo.optJSONArray("users"), jo.optJSONArray("attrs"));
		ret.put("users", objects);
		return new CmdResult(ret);
	}
	
	

}
