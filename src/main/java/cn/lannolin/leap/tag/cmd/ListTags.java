/*
 * Builds the tag choices shown for a table or a reference column. When TagManager is disabled it
 * returns an empty answer at once. Otherwise it resolves the tagged table and a reference column,
 * then fills two groups: the most used visible tags of the table (limited by the caller's security
 * filter on ad_tag) and the caller's recently used tags. The answer also tells whether more tags
 * may exist and whether the caller may add tags.
 */
package cn.lannolin.leap.tag.cmd;

import cn.lannolin.leap.tag.TagManager;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.util.Partition;
import com.cyrelix.nea.util.ObjectNotFoundException;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListTags extends CmdHandler {

	private static final int DEFAULT_TAG_RANGE = 20;

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		// The disabled answer has the same keys as the normal one, with no tag groups.
		if (!TagManager.getInstance().isEnabled()) {
			JSONObject ret = new JSONObject()
					.put("showMore", false)
					.put("canAdd", false)
					.put("orders", new JSONArray());
			
			CmdResult result = new CmdResult(ret);
			return result;
		}

		String tagTableStr = jo.optString("tagTable");
		String refColumnStr = jo.optString("refColumn");
		if (Validator.isNull(refColumnStr) && Validator.isNull(tagTableStr)) {
			throw new IllegalArgumentException("Need tagTable or refColumn");
		}
		Table tagTable = null;
		Column refColumn = null;
		// When both parameters are given, refColumn wins and tagTable is ignored.
		if (Validator.isNotNull(refColumnStr)) {
			refColumn = manager.getColumn(refColumnStr);
			if (refColumn == null) {
				throw new ObjectNotFoundException("refColumn:" + refColumnStr + " not valid");
			}
			tagTable = refColumn.getReferenceTable();
			if (tagTable == null) {
				throw new ObjectNotFoundException("tagTable not found:" + refColumnStr);
			}
		} else {
			tagTable = manager.findTable((tagTableStr));
			if (tagTable == null) {
				throw new ObjectNotFoundException("tagTable not found:" + tagTableStr);
			}
			// table level tag, use primary key as fake ref column
			refColumn = tagTable.getPrimaryKey();
		}

		// All three bits of 0x23 must be set: a mask of 0x27 gives 0x23 and allows adding, while
		// 0x03 gives 0x03 and does not.
		boolean canAdd = (userWeb.getPermission("AD_TAG_LIST", conn) & 0x23) == 0x23;

		
		final String fPn = refColumn.getTable().getName().toLowerCase() + "." + refColumn.getName().toLowerCase();
		// Falls back to 20 when "portal.tag.range" is not configured.
		int range = ConfigValues.get("portal.tag.range", DEFAULT_TAG_RANGE);
		
		JSONArray orderList = new JSONArray();
		
		JSONArray frequentTags = getFrequentTags(tagTable, refColumn, range);		
		List<JSONObject> recentTags = getRecentTags(refColumn, range);
		
		orderList.put(new JSONObject()
				.put("name","frequent")
				.put("desc", MessagesHolder._x("tag_frequent"))
				.put("tags", frequentTags)
				)
		.put(new JSONObject()
				.put("name","recent")
				.put("desc", MessagesHolder._x("tag_recent"))
				.put("tags", recentTags)
				);
		

		// With range 20, exactly 20 frequent tags or 20 recent tags sets "showMore", since the
		// frequent query is capped at that count.
		JSONObject ret = new JSONObject()
				.put("showMore", frequentTags.length() == range || recentTags.size() == range)
				.put("canAdd", canAdd)
				.put("orders", orderList)
				;
		
		CmdResult result = new CmdResult(ret);
		
		return result;
	}

	/**
	 * Queries the visible tags of the given table, ordered by usage count for the given reference
	 * column and capped at range rows.
	 */
	private JSONArray getFrequentTags(Table mainTable, Column refColumn, int range) throws Exception {
		// filter tag by user permission
		Expression expr = userWeb.getSecurityFilter("ad_tag", 1);
		String appendSQL = "";
		// With no security filter, or an empty one, no id restriction is added.
		if (expr != null && !expr.isEmpty()) {
			QueryRequestImpl query = engine.createRequest(userWeb.getSession());
			query.setMainTable(manager.getTable("ad_tag").getId());
			query.addParam(expr);
			// The filtered ad_tag query is reduced to a primary key subquery and used as an IN
			// condition on the tag id.
			String idSQL = query.toPKIDSQL(true);
			appendSQL = "and tag.id in (" + idSQL + ")";
		}

		// The left join keeps tags that have no usage row for this column; their count is null and
		// they sort after all counted tags.
		return engine.doQueryObjectArray(
				"select tag.id, tag.name,tag.css from ad_tag tag left join ad_tag_usage tu on (tu.ad_tag_id=tag.id and tu.ref_column_id=?) where tag.table_id=? and tag.hide='N' " + appendSQL
				+ " order by tu.cnt desc nulls last",
				new Object[] { refColumn.getId(), mainTable.getId() }, 0, range, conn, false);
	}

	/**
	 * Loads the caller's recent tag ids for the column from TagManager and turns them into id,
	 * name and css objects in the same order.
	 */
	private List<JSONObject> getRecentTags(Column refColumn, int range) throws Exception {
		List<Integer> idList = TagManager.getInstance().getRecentTagIds(userWeb, refColumn);
		// An empty id list would leave no ids for the IN condition, so it returns before querying.
		if(idList.size()==0) {
			return new ArrayList<JSONObject>();
		}
		Partition<Integer> partition = new Partition<Integer>(idList, 1000);
		String inSQL = partition.toSQLWhereClause("id", false);
		HashMap<Integer, JSONObject> tagObjs = new HashMap<>();

		JSONArray tagObjList = engine.doQueryObjectArray("select id,name,css from ad_tag where hide='N' and " + inSQL, new Object[] {}, conn);

		// Rows are keyed by id so the result can follow the order of idList rather than the
		// database order.
		tagObjList.forEach(e -> {
			JSONObject row = (JSONObject) e;
			int tId = row.getInt("id");
			tagObjs.put(tId, row);
		});

		// Ids that are hidden or no longer in ad_tag find no row and are dropped.
		List<JSONObject> tags = idList.stream().map(id -> {
			return tagObjs.get(id);
		}).filter(Objects::nonNull).collect(Collectors.toList());

		return tags;
	}

}
