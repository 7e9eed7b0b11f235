/*
 * Base of the report query fields, read from JSON as Dimension, Measure or FilterItem according to
 * the type code. A field is tied to data either by a literal sqlField or by a clink column path,
 * which getColumnLink parses and getSQLFieldName turns into SQL. Display text falls back from
 * translations and name to column descriptions. Equality goes by key when one is set, else by id
 * or clink.
 */
package cn.lannolin.leap.report.dto;

import cn.lannolin.leap.report.constant.FieldTypeEnum;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModelProperty;

import java.util.Locale;

import lombok.Data;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * EXISTING_PROPERTY with visible set keeps the "type" value in the type field as well as using it
 * to choose the subclass. The subclass constructors set the same value for objects made in code.
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "type",
		visible = true)
@JsonSubTypes({
		@JsonSubTypes.Type(value = Dimension.class, name = "dim"),
		@JsonSubTypes.Type(value = Measure.class, name = "measure"),
		@JsonSubTypes.Type(value = FilterItem.class, name = "filter")})
@Data
public abstract class Field {

	@ApiModelProperty(value = "id", required = true)
	protected String id;

	@ApiModelProperty(value = "查询字段类型", required = true)
	protected FieldTypeEnum type;

	@ApiModelProperty(value = "关键字，需在QueryDef中唯一，支持手工设定，以便在dashboard中共享", required = true)
	protected String key;
	
	@ApiModelProperty(value = "和sql语句中的哪个字段绑定", required = false)
	protected String sqlField;

	@ApiModelProperty(value = "名称，用于常规的字段显示", required = true)
	protected String name;

	@ApiModelProperty(value = "名称的多语言描述, 有维护格式要求，为空时将默认使用name", required = false)
	protected LocaleValue trans;

	@ApiModelProperty(value = "参考字段，取参考字段的字段类型、格式来进行展示控制，也可以读取参考字段的字段选项组进行下拉显示", required = true)
	protected ColumnObject fmtColumn;

	@ApiModelProperty(value = "adtable query类型时的引用字段", required = false)
	protected String clink;

	@JsonIgnore
	public ColumnLink getColumnLink() {
		return getColumnLink(false);
	}

	// With fkToAK true, the AK id is appended when the last column references a table whose
	// alternate key is a different column object from its primary key. For example, column ids
	// [101, 205] become [101, 205, ak]. Returns null when clink is null or empty.
	public ColumnLink getColumnLink(boolean fkToAK) {
		if (Validator.isNotNull(clink)) {
			ColumnLink columnLink = new ColumnLink(clink);
			// 最后一列引用的表AK与PK不同时，在链接末尾追加该表的AK列
			if (fkToAK) {
				if (columnLink.getLastColumn().getReferenceTable() != null &&
						columnLink.getLastColumn().getReferenceTable().getAlternateKey() != columnLink
								.getLastColumn().getReferenceTable().getPrimaryKey()) {
					int[] colIds = new int[columnLink.length() + 1];
					System.arraycopy(columnLink.getColumnIDs(), 0, colIds, 0, columnLink.length());
					colIds[colIds.length - 1] = columnLink.getLastColumn().getReferenceTable().getAlternateKey().getId();
					columnLink = new ColumnLink(colIds);
				}
			}
			return columnLink;
		}
		return null;
	}

	@JsonProperty("desc")
	public String getDesc() {
		Locale locale = LocaleContextHolder.getLocale();
		return getDescription(locale);
	}

	// sqlField wins when set. Otherwise clink gives the alias plus the last column of the
	// AK-extended link, so alias t gives t.<that column's name>. With neither set, an exception
	// names the field id.
	public String getSQLFieldName(String aliasTableName) {
		if (Validator.isNull(sqlField) && Validator.isNotNull(clink)) {
			return aliasTableName + "." + getColumnLink(true).getLastColumn().getName();
		} else if (Validator.isNotNull(sqlField)) {
			return sqlField;
		} else {
			throw new NDSRuntimeException("Either clink or sqlField should be defined for field:" + id);
		}
	}

	public String getDescription(Locale locale) {
		String ret = null;

		if (trans == null) {
			ret = name;
		} else {
			ret = trans.getValue(locale, name);
		}

		// When the translated or plain name is empty, a clink description is tried before the
		// fmtColumn lookup, and "Field" plus id is the last resort, so id 7 gives Field7.
		if (Validator.isNull(ret)) {
			if (Validator.isNotNull(clink)) {
				ret = getColumnLink().getDescription(locale);
			} else if (fmtColumn != null) {
				Column fmt = TableManager.getInstance().getColumn(fmtColumn.getId());
				if (fmt != null) {
					ret = fmt.getDescription(locale);
				}
			}
			if (Validator.isNull(ret)) {
				ret = "Field" + this.id;
			}
		}
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !obj.getClass().equals(this.getClass())) return false;

		//有明确的key，则以key为准判
		boolean keyExists = Validator.isNotNull(key);

		Field fd = (Field) obj;
		// A set key decides alone, ignoring case; when keys differ, id and clink are not compared.
		// The exact-class check means a Dimension never equals a Measure.
		if (keyExists && key.equalsIgnoreCase(fd.getKey())) {
			return true;
		}

		//没有key时，以id为准
		if (!keyExists) {
			if (this.getId().equals(fd.getId())) {
				return true;
			}
			//没有key且id不同时，再比较clink
			if (clink != null && clink.equalsIgnoreCase(fd.clink)) {
				return true;
			}
		}
		return false;
	}

	// Equal fields may differ in key, id and clink (see equals), so only the class is hashed.
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
