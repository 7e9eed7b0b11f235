/*
 * Tag record that serializes to and from a flat JSON string. toJSONString always writes id, name
 * and tableId, and writes css, triggerType and filter only when non-null, with the filter as XML.
 * parse reverses this, requiring id and tableId and turning an empty filter string into no filter.
 */
package cn.lannolin.leap.tag.dto;

import com.cyrelix.nea.core.schema.Filter;
import com.cyrelix.nea.util.Validator;

import lombok.Data;

import org.json.JSONObject;

/**
 * 标签（ad_tag）, 以JSON缓存在Redis中, filter 以XML形式保存
 */
@Data
public class Tag {
	private int id;
	private String name;
	private String css;
	private String triggerType;
	private int tableId;
	/**
	 * null when the tag has no filter
	 */
	private Filter filter;

	public String toJSONString() {
		JSONObject jo = new JSONObject();
		jo.put("id", id).put("name", name).put("tableId", tableId);
		if (css != null)
			jo.put("css", css);
		if (triggerType != null)
			jo.put("triggerType", triggerType);
		if (filter != null)
			jo.put("filter", filter.toXML());
		return jo.toString();
	}

	public static Tag parse(String json) {
		JSONObject jo = new JSONObject(json);
		Tag tag = new Tag();
		tag.setId(jo.getInt("id"));
		// optString with a null default keeps absent names null instead of empty text.
		tag.setName(jo.optString("name", null));
		tag.setTableId(jo.getInt("tableId"));
		tag.setCss(jo.optString("css", null));
		tag.setTriggerType(jo.optString("triggerType", null));
		String filterXML = jo.optString("filter", null);
		if (Validator.isNotNull(filterXML))
			tag.setFilter(Filter.parse(filterXML));
		return tag;
	}
}
