package cn.lannolin.leap.report.dto;

import cn.lannolin.leap.report.constant.SourceTypeEnum;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals includes QueryDef fields; no fields are declared here.
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class AdTableQueryDef extends QueryDef {

	public AdTableQueryDef() {
		type = SourceTypeEnum.ADTABLE;
	}
}
