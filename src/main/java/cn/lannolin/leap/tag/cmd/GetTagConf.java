/*
 * Lists the allowed values of the ad_tag.css column, in the session locale, as objects whose
 * "desc" is the displayed text and "value" is the stored key, under "cssList".
 */
package cn.lannolin.leap.tag.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.util.PairTable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTagConf extends CmdHandler {

	private static final int DEFAULT_TAG_RANGE=5;
	
	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		Column col=manager.getColumn("ad_tag.css");
		
		PairTable values = col.getValues(locale);
		JSONArray cssList=new JSONArray();
		for (int i=0; i<values.size();i++) {
			JSONObject obj=new JSONObject();
			obj.put("desc", values.getValue(i)).put("value", values.getKey(i));
			cssList.put(obj);
		}
		return new CmdResult(
				new JSONObject().put("cssList", cssList)
		);
	}

	
}
