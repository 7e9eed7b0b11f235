/*
 * Lists the tags that match a filter sent by the client. It parses the filter, queries ad_tag for
 * id, name and css, combines the filter with the caller's read security filter on ad_tag when one
 * exists, orders rows by tag name and returns them as "tags".
 */
package cn.lannolin.leap.tag.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.schema.Filter;
import com.cyrelix.nea.core.schema.Table;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseTags extends CmdHandler {
	
	private static final int DEFAULT_TAG_RANGE=5;
	
	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		// required parameter, value not used
		getString(jo,"maintable");
		// getString is used here, so a missing filter stops the command before any query runs.
		String filter=getString(jo,"filter");

		Filter filterObj=Filter.parse(filter);
		
		Table tagTable=manager.getTable("ad_tag");

		QueryRequestImpl query=engine.createRequest(userWeb.getSession());
		query.setMainTable(tagTable.getId());
		query.addSelection(tagTable.getPrimaryKey().getId());
		query.addSelection(manager.getColumn("ad_tag.name").getId());
		query.addSelection(manager.getColumn("ad_tag.css").getId());
		
		Expression exprObject = filterObj.getExprObject();
		Expression tagExpr=userWeb.getSecurityFilter("ad_tag", 1);
		// Joined with AND, a tag is returned only if it both matches the filter and passes the
		// caller's read filter.
		exprObject=tagExpr==null? exprObject : tagExpr.combine(exprObject, Expression.SQL_AND);
		query.addParam(exprObject);

		query.addOrderBy(new int[] {(manager.getColumn("ad_tag.name").getId())}, true);		
		// Selection order gives each row its id, name and css columns.
		JSONArray tags = engine.doQueryObjectArray(query.toSQL(false), new Object[] {}, conn);
		
		CmdResult result = new CmdResult(
				new JSONObject()
				.put("tags", tags)
			);
		return result;	
	}

	
}
