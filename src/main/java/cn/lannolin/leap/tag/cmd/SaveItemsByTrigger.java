/*
 * Rebuilds the items of every tag with a given trigger type, reusing updateOneTag from SaveItems.
 * Tags that already gained an item within the last hour are left out by the query. Each remaining
 * tag is skipped if the caller lacks permission 3 on it or its row cannot be locked; otherwise it
 * is rebuilt and committed on its own, so one failing tag does not undo the others. The answer
 * holds the total number of items created.
 */
package cn.lannolin.leap.tag.cmd;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;

import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SaveItemsByTrigger extends SaveItems {

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		String triggerType=getString(jo, "triggerType");
		Table table = manager.getTable("ad_tag_item");
		userWeb.checkPermission(table.getSecurityDirectory(), 3);
		createLog=jo.optBoolean("createLog", false);
		Table tagTable = manager.getTable("ad_tag");
		
		// sysdate-1/24 is one hour before now, so a tag with any item created in that hour is not
		// selected.
		List list = engine.doQueryList("select id from ad_tag t where t.trigger_type=? and not exists(select 1 from ad_tag_item i where i.ad_tag_id=t.id and i.creationdate>sysdate-1/24)", new Object[] {triggerType} ,conn);
		int total=0;
		List<String> updatedTagIds=new ArrayList<>();
		// Manual commit lets each tag be committed or rolled back separately.
		conn.setAutoCommit(false);
		Savepoint savePoint=null;
		for (Object id : list) {
			// A value that cannot be read as an int becomes -1.
			int tagId = Tools.getInt(id,-1);
			if(!userWeb.hasObjectPermission("ad_tag", tagId, 3, conn)) {
				logger.warn("Write permission not granted to current user of tag id={}", tagId);
				continue;
			}
			
			try {
				QueryUtils.lockRecord(tagTable, tagId, conn);
			}catch (NDSException tx) {
				logger.warn("Skip tag id={} as lock failed",tagId);
				continue;
			}
			
			try {
				// The savepoint is taken after the lock, so a failed rebuild is undone back to
				// just before the tag's items were created.
				savePoint=conn.setSavepoint();
				total+=updateOneTag(tagId);
				conn.commit();
				updatedTagIds.add(String.valueOf(tagId));
			}catch(Exception ex) {
				logger.error("Fail to update tag id={}",tagId,ex);
				// The loop continues after a failure; the failed tag is not counted or listed.
				conn.rollback(savePoint);
			}
		}
		logger.debug("Inserted {} records to tags:{}",total, String.join(",", updatedTagIds));

		JSONObject ret = new JSONObject().put("count", total);
		return new CmdResult(ret);
	}

}
