/*
 * Plain holder pairing a schema key with its description, both set at construction.
 */
package cn.lannolin.leap.search.cmd;

import lombok.Data;

/**
 * 可搜索的数据源（schema）: key 及描述
 */
@Data
public class Schema {
	private String key;
	private String desc;

	public Schema(String key, String desc) {
		this.key = key;
		this.desc = desc;
	}
}
