package cn.lannolin.leap.exportandimport;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;

import org.json.JSONObject;

public class ExportDashboard extends CmdHandler{

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		return null;
	}

}
