/*
 * Lombok data holder of one tag entry: tag, log id and time.
 */
package cn.lannolin.leap.tag.dto;

import java.util.Date;

import lombok.Data;

/**
 * 单个记录被打标签的历史（ad_tag_itemtag.taglist 中的一项）
 */
@Data
public class ItemTagLog {
	private int tagId;
	private String tagName;
	private int logId;
	private Date logTime;
}
