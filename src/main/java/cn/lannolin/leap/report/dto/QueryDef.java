/*
 * Describes a report's data source and its fields. Jackson deserializes it into the subclass named
 * by the existing "type" property, and only "adtable" is registered. The table is looked up by
 * name on each getTable call. Fields are found by id or filtered by class into dimensions and
 * measures.
 */
package cn.lannolin.leap.report.dto;

import cn.lannolin.leap.report.constant.SourceTypeEnum;

import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 查询定义(qdf): 数据来源及可用的字段(维度、度量、过滤项)。子类按 "type" 区分数据来源。
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "type",
		visible = true)
@JsonSubTypes({
		// This name must equal SourceTypeEnum.ADTABLE's value, because the same property feeds
		// both the subtype choice and the type field.
		@JsonSubTypes.Type(value = AdTableQueryDef.class, name = "adtable")})
@Data
public abstract class QueryDef {

	@ApiModelProperty(value = "id", required = true)
	protected String id;

	@ApiModelProperty(value = "数据来源类型", required = true)
	protected SourceTypeEnum type;

	@ApiModelProperty(value = "数据来源的表名(ad_table.name)", required = true)
	protected String tableName;

	@ApiModelProperty(value = "全部字段: 维度、度量和过滤项", required = true)
	protected List<Field> fields = new ArrayList<>();

	/**
	 * @return the table of tableName, null when not found
	 */
	@JsonIgnore
	public Table getTable() {
		return TableManager.getInstance().findTable(tableName);
	}

	/**
	 * @return the field of that id, null when not found
	 */
	public Field getField(String id) {
		if (id == null) return null;
		// A linear scan returns the first field with that id, so with duplicate ids the earlier
		// one wins.
		return fields.stream().filter(f -> id.equals(f.getId())).findFirst().orElse(null);
	}

	@JsonIgnore
	public List<Dimension> getDimensions() {
		return fields.stream().filter(f -> f instanceof Dimension).map(f -> (Dimension) f).collect(Collectors.toList());
	}

	@JsonIgnore
	public List<Measure> getMeasures() {
		return fields.stream().filter(f -> f instanceof Measure).map(f -> (Measure) f).collect(Collectors.toList());
	}
}
