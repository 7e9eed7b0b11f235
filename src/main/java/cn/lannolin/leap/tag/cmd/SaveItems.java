/*
 * Rebuilds the item list of one tag. execute checks permission 3 on the ad_tag_item directory and
 * on the tag record, locks the tag row, then updateOneTag has TagManager create the tag's items
 * with a Velocity context holding the current user and tag. The createLog field is set by execute
 * before updateOneTag reads it, so subclasses must set it too.
 */
package cn.lannolin.leap.tag.cmd;

import cn.lannolin.leap.tag.TagManager;
import cn.lannolin.leap.tag.dto.Tag;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.security.NDSSecurityException;
import com.cyrelix.nea.core.velocity.VelocityUtils;
import com.cyrelix.nea.util.ObjectNotFoundException;

import java.util.List;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

public class SaveItems extends CmdHandler {
	/**
	 * Tells TagManager whether to write a log entry for each rebuild; it holds the value of the
	 * latest request.
	 */
	protected boolean createLog;

	/**
	 * Returns the number of items TagManager created for the tag, and fails if the tag id is
	 * unknown.
	 */
	protected int updateOneTag(int tagId) throws Exception {
		Tag tag = TagManager.getInstance().getTag(tagId);
		if (tag == null) {
			throw new ObjectNotFoundException("tag id=" + tagId + " not found");
		}
		List<Integer> ids = null;
		VelocityContext vc = VelocityUtils.createContext();
		vc.put("userId", userWeb.getUserId());
		vc.put("tagId", tagId);
		vc.put("userWeb", userWeb);
		vc.put("user", userWeb.getUser());

		int count = TagManager.getInstance().createTagItems(tagId, createLog, vc, conn);
		logger.debug("updated ad_tag_item with ad_tag_id={}, count={}", tagId, count);
		return count;
	}

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		Table table = manager.getTable("ad_tag_item");
		userWeb.checkPermission(table.getSecurityDirectory(), 3);
		Table tagTable = manager.getTable("ad_tag");

		int tagId = getInt(jo, "tagId");
		createLog = jo.optBoolean("createLog", false);
		// Both checks are needed: the directory check covers ad_tag_item in general, this one
		// covers the specific tag.
		if (!userWeb.hasObjectPermission("ad_tag", tagId, 3, conn)) {
			throw new NDSSecurityException("@no-permission@");
		}

		// The tag row stays locked on this connection while its items are rebuilt.
		QueryUtils.lockRecord(tagTable, tagId, conn);
		int count = updateOneTag(tagId);

		JSONObject ret = new JSONObject().put("count", count);
		return new CmdResult(ret);
	}

}
