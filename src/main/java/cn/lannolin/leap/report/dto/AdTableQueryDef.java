package cn.lannolin.leap.report.dto;

import cn.lannolin.leap.report.constant.SourceTypeEnum;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals ignores QueryDef fields and no fields are declared here, so any two instances compare
 * equal.
 */
@Data
@EqualsAndHashCode(callSuper=false)
public class AdTableQueryDef extends QueryDef {

	public AdTableQueryDef() {
		type = SourceTypeEnum.ADTABLE;
	}
}
