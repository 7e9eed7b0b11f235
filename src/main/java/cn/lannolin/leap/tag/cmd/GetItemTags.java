/*
 * Returns up to a configured number of distinct tags that have been applied to one item of a given
 * table. It checks read permission on that table, reads the item's tag history from TagManager,
 * keeps the first occurrence of each tag id and maps each tag to an id, name and css object.
 */
package cn.lannolin.leap.tag.cmd;

import cn.lannolin.leap.tag.TagManager;
import cn.lannolin.leap.tag.dto.ItemTagLog;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.util.ConfigValues;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class GetItemTags extends CmdHandler {

	private static final int DEFAULT_ITEM_RANGE = 10;

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		String tagTableStr = getString(jo, "tagTable");
		Table table = manager.findTable(tagTableStr);
		if (table == null) {
			throw new IllegalArgumentException("Not valid tagTable:" + tagTableStr);
		}
		// Read permission (1) on the tagged table is required to see the tags of its items.
		userWeb.checkPermission(table.getSecurityDirectory(), 1);

		int itemId = getInt(jo, "itemId");

		TagManager tagMgr = TagManager.getInstance();
		List<ItemTagLog> itemTagHistory = tagMgr.getItemTagHistory(table.getId(), itemId);
		
		// Falls back to 10 when "portal.tag.item.range" is not configured.
		int range = ConfigValues.get("portal.tag.item.range", DEFAULT_ITEM_RANGE);
		
		// Distinct keeps history order, e.g. log tag ids 3,5,3,7 become 3,5,7 before the limit is
		// applied.
		List<JSONObject> tags = itemTagHistory.stream().mapToInt(log -> log.getTagId()).boxed().distinct()
		.map(id -> tagMgr.getTag(id)).filter(t -> t != null)
		.limit(range).map(tag -> {
			// Tags missing from the manager are skipped before the limit.
			return new JSONObject().put("id", tag.getId()).put("name", tag.getName()).put("css", tag.getCss());
		}).collect(Collectors.toList());

		JSONObject ret = new JSONObject().put("tags", tags);

		return new CmdResult(ret);
	}

}
