package cn.lannolin.leap.meta.cmd;

import cn.lannolin.leap.meta.TableBuilder;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;

import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the metadata (AD_TABLE, AD_COLUMN) of the database table or view "table" in the table
 * category "category": from the submitted "columns" when given, otherwise from the database.
 * Answers the id, name and columns of the table made; ReloadSchema then loads it.
 */
public class BuildTable extends CmdHandler {

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		// The permission on ad_table's security directory is checked before any metadata is built
		// or written.
		userWeb.checkPermission(manager.getTable("ad_table").getSecurityDirectory(), 3);
		TableBuilder builder = new TableBuilder(getString(jo, "table"), userWeb, conn);
		builder.setTableCategory(getString(jo, "category"));
		JSONArray columns = jo.optJSONArray("columns");
		// Only an absent "columns" key falls back to the database; an empty array still goes to
		// prepareColumns.
		if (columns != null) {
			builder.prepareColumns(columns);
		} else {
			builder.prepareMetadata();
		}
		builder.updateDB();

		String name = builder.getTable().getName();
		// The id is read back by name on the same connection, so it sees the rows updateDB just
		// wrote.
		JSONObject ret = new JSONObject()
				.put("id", engine.doQueryInt("select id from ad_table where name=?", new Object[] { name }, conn))
				.put("name", name)
				.put("columns", builder.getAllColumns().stream().map(c -> c.toSimpleObject(locale)).collect(Collectors.toList()));
		return new CmdResult(ret);
	}
}
