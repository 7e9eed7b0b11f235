/*
 * Lombok data holder for a tag snapshot with its date, creation time and item count.
 */
package cn.lannolin.leap.tag.dto;

import java.util.Date;

import lombok.Data;

/**
 * 一次标签项目快照（ad_tag_log）
 */
@Data
public class TagLog {
	private int id;
	private int tagId;
	/**
	 * yyyyMMdd
	 */
	private int logDate;
	private Date creationDate;
	private int itemCnt;
}
