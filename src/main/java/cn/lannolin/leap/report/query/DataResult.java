/*
 * Carries a report query's output together with what produced it: the query definition, locale,
 * pivot parameters, result columns and rows.
 */
package cn.lannolin.leap.report.query;

import cn.lannolin.leap.report.dto.QueryDef;
import cn.lannolin.leap.report.dto.ResultColumn;

import java.util.List;
import java.util.Locale;

import lombok.Data;

import org.json.JSONArray;

/**
 * 报表数据结果: 列定义及行数据, lastRow 为 -1 表示还有后续数据
 */
@Data
public class DataResult {
	private QueryDef queryDef;
	private Locale locale;
	private PivotParam pivotParam;
	private List<ResultColumn> columns;
	/**
	 * Jackson does not write this org.json array, so QueryData puts it into its answer separately.
	 */
	private JSONArray rows;
	private int lastRow;
}
