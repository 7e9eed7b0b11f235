package cn.lannolin.leap.report.query;

import cn.lannolin.leap.report.dto.QueryDef;

import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.schema.Table;

import lombok.Data;

/**
 * 报表数据请求: 查询定义, 透视参数, 附加过滤条件, 以及可选的主表单据(只查其明细)
 */
@Data
public class DataRequest {
	private QueryDef queryDef;
	/**
	 * Defaults to an empty PivotParam, so a request without one is never null here.
	 */
	private PivotParam pivotParam = new PivotParam();
	/**
	 * extra filter, may be null
	 */
	private Expression filter;
	/**
	 * id of the master object, when the table is an item table of masterTable; null for no limit
	 */
	private Object objectId;
	/**
	 * Set by QueryData from the request's masterTable name, never read from JSON.
	 */
	private Table masterTable;
}
