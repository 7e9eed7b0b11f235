package com.cyrelix.nea.core.excel.entity;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.schema.Column;

/**
 * 代表每一个要显示给客户的字段（每个字段可以是level = 1,2 等等）
 *
 */
public class DisplayColumn {
	/**
	 * 该字段在sql结果中的index
	 */
	public int index;
	//最后一级的column
	public Column lastColumn;
	//该字段的columnlLink信息, 如果是string等则为null
	public ColumnLink columnLink;
	//该字段的描述
	public String desc;
}
