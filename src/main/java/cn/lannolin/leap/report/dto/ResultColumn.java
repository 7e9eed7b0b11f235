package cn.lannolin.leap.report.dto;

import com.cyrelix.nea.core.query.ColumnLink;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

/**
 * 查询结果的一列: 维度列、度量列, 或透视模式下某组透视值上的度量列 (key 为 m1, m2...)
 */
@Getter
public class ResultColumn {

	/**
	 * selection key: the field id, or m1, m2... for pivot measure columns
	 */
	private String key;

	@JsonIgnore
	private Field field;

	/**
	 * pivot values followed by the measure id, only for pivot measure columns
	 */
	private List<String> pivotValues;

	/**
	 * number of header lines above the field description of a dimension column in pivot mode
	 */
	private int pivotColCount;

	/**
	 * A row dimension in pivot mode: its header is pivotColCount blank lines and its description.
	 */
	public ResultColumn(Dimension field, int pivotColCount) {
		// pivotValues stays null, so getHeaders pads pivotColCount blank lines above the
		// description.
		this.key = field.getId();
		this.field = field;
		this.pivotColCount = pivotColCount;
	}

	/**
	 * A measure under a combination of pivot values.
	 *
	 * @param pivotValuesPlusMeasureId the pivot values (descriptions) and the measure id last
	 */
	public ResultColumn(String selectionKey, Measure measure, List<String> pivotValuesPlusMeasureId) {
		this.key = selectionKey;
		this.field = measure;
		this.pivotValues = pivotValuesPlusMeasureId;
		// The measure id is the last element and is not a header line: ["North","Q1","m_sales"]
		// gives 2.
		this.pivotColCount = pivotValuesPlusMeasureId.size() - 1;
	}

	/**
	 * A plain column (no pivot): a single header line.
	 */
	public ResultColumn(Field field) {
		// A null field is allowed; key is then null too.
		this.key = field == null ? null : field.getId();
		this.field = field;
	}

	/**
	 * @return the header lines of this column, top down
	 */
	public List<String> getHeaders(QueryDef queryDef, Locale locale) {
		List<String> headers = new ArrayList<>();
		if (pivotValues != null) {
			// Every element except the last (the measure id) is a header line.
			headers.addAll(pivotValues.subList(0, pivotValues.size() - 1));
			// The measure is looked up by id, falling back to this column's own field and then to
			// the key.
			Field measure = queryDef.getField(pivotValues.get(pivotValues.size() - 1));
			if (measure == null) {
				measure = field;
			}
			headers.add(measure == null ? key : measure.getDescription(locale));
		} else {
			// Blank lines align a dimension with the pivot headers: with 2 pivot lines the result
			// is "", "", desc.
			headers.addAll(Collections.nCopies(pivotColCount, ""));
			headers.add(field == null ? key : field.getDescription(locale));
		}
		return headers;
	}

	/**
	 * @return column link of the field (FK extended to the AK of the referred table), null if none
	 */
	@JsonIgnore
	public ColumnLink getFieldColumnLink() {
		return field == null ? null : field.getColumnLink(true);
	}
}
