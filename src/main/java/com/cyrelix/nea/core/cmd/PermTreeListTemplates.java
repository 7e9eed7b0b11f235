package com.cyrelix.nea.core.cmd;

import com.cyrelix.nea.core.control.ejb.CmdResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List the template of perm tree , they are shown in the dropdown list
 * 
 */
public class PermTreeListTemplates extends PermTreeHandler {

	/*
	 * default template first, then active ad_sql entries named 'permtree:%'
	 */
	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		// The default entry, with value -1, is a fixed row. The union is then ordered by name as a
		// whole, so "default" is placed among the others by name and not always first.
		JSONArray list = engine
				.doQueryObjectArray(
						"select -1 value, '-' \"desc\", 'default' name from dual union all select id ,description, name  from ad_sql where isactive='Y' and name like 'permtree:%' order by name asc",
						new Object[] {}, conn);
		return new CmdResult(list);
	}

}
