/*
 * Returns the ids of the items carrying a tag. It resolves the tag, checks read permission on the
 * table the tag belongs to, then asks TagManager either for the current item list or for the list
 * recorded under a given log entry.
 */
package cn.lannolin.leap.tag.cmd;

import cn.lannolin.leap.tag.TagManager;
import cn.lannolin.leap.tag.dto.Tag;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.velocity.VelocityUtils;
import com.cyrelix.nea.util.ObjectNotFoundException;

import java.util.List;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

public class GetItems extends CmdHandler {

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		int tagId = getInt(jo, "tagId");
		Tag tag = TagManager.getInstance().getTag(tagId);
		if (tag == null) {
			throw new ObjectNotFoundException("tag id=" + tagId + " not found");
		}
		// The table comes from the tag itself, not from the request.
		Table table = manager.getTable(tag.getTableId());

		userWeb.checkPermission(table.getSecurityDirectory(), 1);

		List<Integer> ids = null;

		int logId = jo.optInt("logId", -1);
		// A missing "logId" defaults to -1, so it takes this branch just like zero or a negative
		// value.
		if (logId <= 0) {
			// no logId, to the latest step
			VelocityContext vc = VelocityUtils.createContext();
			// These entries hand TagManager the current user and the tag id for building the
			// current list.
			vc.put("userId", userWeb.getUserId());
			vc.put("tagId", tagId);
			vc.put("userWeb", userWeb);
			vc.put("user", userWeb.getUser());

			ids = TagManager.getInstance().listItems(tagId, true, vc, conn);

		} else {
			ids = TagManager.getInstance().listItems(tagId, logId);
		}

		JSONObject ret = new JSONObject().put("ids", ids);
		return new CmdResult(ret);
	}

}
