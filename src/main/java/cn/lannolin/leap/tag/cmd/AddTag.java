/*
 * Creates a tag definition on request. It checks that the caller may read the target table, then
 * builds an "ObjectCreate" event for the ad_tag table carrying the tag name, the filter as XML,
 * the css value and the target table's id. The event runs through the shared helper, and
 * checkValueHolder turns any failure into an exception. The new record's id goes back to the
 * client as "id".
 */
package cn.lannolin.leap.tag.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.schema.Filter;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.security.NDSSecurityException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;

import org.json.JSONObject;

public class AddTag extends CmdHandler {
	
	private static final int DEFAULT_TAG_RANGE=5;
	
	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		String filter=jo.optString("filter");

		// The filter is parsed before any permission check, so malformed filter text fails first.
		Filter filterObj=Filter.parse(filter);
		
		Table table=manager.findTable(jo.optString("table"));
		if (table==null) {
			throw new IllegalArgumentException("Table not found: " +jo.optString("table"));
		}
		// Requires the read bit (1) of the caller's permission mask on the target table.
		if((userWeb.getPermission(table)& 1)!=1) {
			throw new NDSSecurityException("@no-permission@");
		}
		JSONObject eventObj=new JSONObject();
		eventObj.put("command", "ObjectCreate");
		eventObj.put("parsejson", "Y");
		eventObj.put("name", getString(jo,"tagName"));
		eventObj.put("table", "ad_tag");
		eventObj.put("filter", filterObj.toXML());
		eventObj.put("css", jo.optString("css"));
		eventObj.put("table_id", table.getId());
		
		DefaultWebEvent event=AjaxUtils.createEvent(eventObj, this.event.getContext());
		ValueHolder valueHolder = helper.handleEvent(event);
		checkValueHolder(valueHolder);
		// Yields -1 if the handler returned no "objectid".
		int objectId = Tools.getInt(valueHolder.get("objectid"),-1);
		return new CmdResult(
				new JSONObject().put("id", objectId)
			);
	}
	/**
	 * Throws when the handler reports failure, using its message or, if none, a generic text that
	 * includes the handler's "code" value.
	 */
	protected void checkValueHolder(ValueHolder valueHolder) {
		if(!valueHolder.isOK()) {
			String message = (String)valueHolder.get("message");
			if(message==null)
				message="Error saving data(code="+valueHolder.get("code")+")";
			throw new NDSRuntimeException(message);
		}
	}
}
