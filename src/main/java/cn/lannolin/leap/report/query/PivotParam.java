package cn.lannolin.leap.report.query;

import cn.lannolin.leap.report.dto.Dimension;
import cn.lannolin.leap.report.dto.Measure;
import cn.lannolin.leap.report.query.filter.ColumnFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 透视/分组参数 (ag-Grid server side row model 的请求)
 */
@Data
public class PivotParam {
	/**
	 * 列维度(透视列)
	 */
	private List<Dimension> pivotCols = new ArrayList<>();
	/**
	 * 行分组维度
	 */
	private List<Dimension> rowGroupCols = new ArrayList<>();
	/**
	 * 度量
	 */
	private List<Measure> valueCols = new ArrayList<>();
	/**
	 * 已展开的行分组值, 按 rowGroupCols 的顺序
	 */
	private List<String> groupKeys = new ArrayList<>();
	private boolean pivotMode;
	/**
	 * true: 一次返回全部行分组层级
	 */
	private boolean fullRowGroups;
	/**
	 * startRow 0 with endRow -1 requests all rows.
	 */
	private int startRow = 0;
	/**
	 * -1: 不分页
	 */
	private int endRow = -1;
	/**
	 * key: field id
	 */
	private Map<String, ColumnFilter> filterModel = new LinkedHashMap<>();
	private List<SortModel> sortModel = new ArrayList<>();
}
