/*
 * Builds an Excel workbook from a size-matrix document and returns a download URL for the written
 * file. execute first calls setupConfig, then createHeaders, which fills columnTypes with one
 * style entry per sheet column and writes the header rows. Data rows are then written page by page
 * through createSheetRow, which takes every cell style from columnTypes through createDataCell or
 * createDataCellBlank, so headers must be built before any row. Columns run in a fixed order: the
 * query-list selection columns, then, for each size group set, an optional sum column followed by
 * maxSize size columns. Template exports write only the headers; otherwise legend-based
 * conditional formatting is added after all rows.
 */
package cn.lannolin.leap.size.cmd;

import cn.lannolin.leap.size.ConfigConverter;
import cn.lannolin.leap.size.SizeManager;
import cn.lannolin.leap.size.dto.ClientConfig;
import cn.lannolin.leap.size.dto.ProductSize;
import cn.lannolin.leap.size.dto.ServerConfig;
import cn.lannolin.leap.size.dto.SizeGroupSet;
import cn.lannolin.leap.size.util.MultilevelSummary;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.excel.CellStyleHelper;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Legend;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.util.Partition;
import com.cyrelix.nea.core.web.alert.ColumnAlerter;
import com.cyrelix.nea.core.web.config.QueryListConfig;
import com.cyrelix.nea.core.web.config.QueryListConfigManager;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.FontFormatting;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * 导出尺码矩阵为 Excel 文件
 */
public class Export extends LoadData {

	/**
	 * Client configuration produced by setupConfig; it stays null until execute calls setupConfig,
	 * and every later step reads it.
	 */
	private ClientConfig config = null;
	private SXSSFWorkbook workbook;
	private Sheet sheet;
	/**
	 * Style data indexed by sheet column number; createHeaders builds it and all cell creation
	 * looks it up by column.
	 */
	private ArrayList<ColumnType> columnTypes;
	private CellStyleHelper cellStyleHelper;
	/**
	 * Chooses the file name and whether data rows are written; execute reads it from the request
	 * and clears it when templateWithData is set.
	 */
	private boolean isTemplate;

	/**
	 * Per-column type and styles; the non-first size columns of one set share a single instance.
	 */
	static class ColumnType {
		/**
		 * Type code from the column's getType; createSheetRow writes 0 as a number, 1 as a Date or
		 * its text, 2 and 3 as text, and creates no cell for other codes.
		 */
		int adColumnType;
		CellType cellType;
		CellStyle headerStyle;
		CellStyle dataStyle;
		/**
		 * Set only for size-group columns, so selection columns must be created with editable
		 * false, which createSheetRow always passes for them.
		 */
		CellStyle dataStyleEdit;

		/**
		 * Keyed by legend name and filled only for css columns when the server config has a
		 * legend; a missing key falls back to dataStyle or dataStyleEdit.
		 */
		Map<String, CellStyle> legendDataStyles;
	}

	/**
	 * 加载全部的数据
	 */
	@Override
	protected boolean defaultFullData() {
		return true;
	}

	/**
	 * Prefers the master table's smexpconf property so exports can use their own configuration,
	 * and falls back to smconf when it is null.
	 */
	protected String getConfigAdSQLName() throws Exception {
		String conf = (String) masterTable.getJSONProp("smexpconf");
		if (Validator.isNull(conf)) {
			conf = (String) masterTable.getJSONProp("smconf");
		}
		return conf;
	}

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		CmdResult retCmd = new CmdResult();

		// Read before the request may be swapped for its filters object, because the flag sits on
		// the outer object.
		isTemplate = jo.optBoolean("template", false);
		if (jo.has("filters")) { // Document edit form smexp for exporting function
			jo = jo.getJSONObject("filters");
		}

		long begin = System.currentTimeMillis();

		// Must run first: everything below reads config.
		setupConfig();

		// Exporting a template with data turns it into a full export and removes filter and
		// group_columns from requestObj before rows are loaded.
		boolean templateWithData = config.getProps().at("/templateWithData").asBoolean(false);
		if (templateWithData) {
			isTemplate = false;
			requestObj.remove("filter");
			requestObj.remove("group_columns");
		}

		// Computed only after isTemplate is final, because the file name depends on it.
		File filePath = newFilePath();
		boolean success = false;

		int fullRowCount = 0;
		try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
			// 生成excel文件
			// 内存窗口行数取表头行数
			int sizeGroupHeaders = config.getSgdef().size() + 1;
			// The streaming window equals the header row count (for example 3 size groups give 4
			// rows) so createHeaders can still reach rows 0 to 3 with getRow before SXSSF flushes
			// them.
			workbook = new SXSSFWorkbook(sizeGroupHeaders);
			sheet = workbook.createSheet(masterTable.getDescription(locale));
			cellStyleHelper = new CellStyleHelper(workbook);

			// 生成表头
			createHeaders();

			// 内存中保留的行数，默认100行
			int rowAccessWindowSize = config.getProps().at("/excelWindowSize").asInt(100);
			// Non-positive window sizes fall back to 100; the window is widened only after the
			// headers are complete.
			if (rowAccessWindowSize <= 0)
				rowAccessWindowSize = 100;
			((SXSSFSheet) sheet).setRandomAccessWindowSize(rowAccessWindowSize);

			// Non-positive page sizes become -1, which means one page holding every row.
			int rowKeyPageSize = config.getProps().at("/rowKeyPageSize").asInt(-1);
			if (rowKeyPageSize <= 0) {
				rowKeyPageSize = -1;
			}

			JSONObject ret = new JSONObject();
			// 生成数据内容
			if (!isTemplate) { // 非模板导出
				// 如果行数太多，分批处理
				ArrayList<ClientConfig.SizeGroupDefine> sgDefs = config.getSgdef();

				// Every set gets as many size columns as the widest size group, so sets line up;
				// sizes 5 and 7 give 7 columns, and positions past a product's own sizes are
				// written blank.
				int maxSize = sgDefs.stream().mapToInt((sgdef) -> sgdef.getSizes().size()).max().orElse(0);

				// 将所有行存到服务器的变量中
				ArrayList<CommonRowData> fullRows = loadRowData();

				// 是否需要分组
				MultilevelSummary multilevelSummary = initSummaryInfo();

				fullRowCount = fullRows.size();
				// For example 250 rows with rowKeyPageSize 100 give pages of 100, 100 and 50 rows;
				// with -1 one page holds all 250.
				int pageSize = rowKeyPageSize <= 0 ? fullRows.size() : rowKeyPageSize;

				Partition<CommonRowData> pages = Partition.ofSize(fullRows, pageSize);

				logger.debug("split into pages {} with {} rows, pagesize: {}", pages.size(), fullRowCount, pageSize);

				// Starts at the index of the last header row; it is incremented before each write,
				// so the first data row is sgdef size plus 1.
				int rowIdx = config.getSgdef().size();
				for (int page = 0; page < pages.size(); page++) {
					// Replaced on each page; addConditionalFormatting later reads cRows, so after
					// the loop it holds only the last page.
					cRows = new ArrayList<>(pages.get(page));

					// Cleared so that the product sizes and size-group data loaded below cover
					// only this page's rows.
					pdtIds.clear();
					rowKeys.clear();

					cRows.forEach(item -> pdtIds.add(item.pdtId));
					pdtSizeMap = SizeManager.getInstance().loadProductSizes(pdtIds, conn);

					cRows.forEach(item -> rowKeys.add(item.rowKey));

					// The flag is true only when paging is on.
					HashMap<String, SGRow> sgsetData = getSizeGroupSetData(rowKeyPageSize > 0);

					// 将本页的每一行拼成页
					for (int i = 0; i < cRows.size(); i++) {
						CommonRowData cRow = cRows.get(i);

						String rowKey = cRow.rowKey;
						int pdtId = cRow.pdtId;

						// Requires an entry for every row's product, since the size group id is
						// read from it directly.
						ProductSize pdtSize = pdtSizeMap.get(pdtId);
						int sgId = pdtSize.getSizeGroupId();

						SGRow sgRow = sgsetData.get(rowKey);

						// 处理尺码组数据
						JSONArray sgSetData = fill(sgRow.sgData, pdtSize, 0);
						// Data arrays are filled with 0 where sizes are absent, css arrays with
						// null.
						JSONArray sgSetCssList = fill(sgRow.sgCSSList, pdtSize, null);

						// 是否需要分组
						if (multilevelSummary.isNeedSummary()) {
							// 最后一行
							if (page == pages.size() - 1 && i == cRows.size() - 1) {
								// Only the final row of the final page is marked, before it is
								// handed to getRowAndSummaryRows.
								multilevelSummary.setLastRow(true);
							}

							// Short keys: r row key, c plain column values, p product id, g size
							// group id, s size data; the summary returns this row plus any summary
							// rows to insert around it.
							JSONObject row = new JSONObject();
							row.put("r", rowKey);
							row.put("c", cRow.row);
							row.put("p", pdtId);
							row.put("g", sgId);
							row.put("s", fill(sgRow.sgData, pdtSize, 0));
							JSONArray needAddDatas = multilevelSummary.getRowAndSummaryRows(row, cRow.row,
									sgRow.sgData);
							for (int q = 0; q < needAddDatas.length(); q++) {
								// 添加行、生成办汇总行
								rowIdx++;

								JSONObject rowTemp = needAddDatas.getJSONObject(q);
								// A non-summary entry writes the current cRow itself, not the JSON
								// copy.
								if (!rowTemp.optBoolean("summaryFlag", false)) {
									createSheetRow(sheet, rowIdx, sgSetData, cRow, maxSize, sgSetCssList, false, null,
											null);
								} else {
									// 汇总数据行：suppressEditable 取反即为是否可编辑，缺省不可编辑
									CommonRowData cRowTemp = new CommonRowData();
									cRowTemp.row = rowTemp.getJSONArray("c");
									boolean rEditable = !rowTemp.optBoolean("suppressEditable", true);
									createSheetRow(sheet, rowIdx, rowTemp.getJSONArray("s"), cRowTemp, maxSize,
											sgSetCssList, true, rEditable, "summaryrow");
								}
							}
						} else {
							// 添加行、不生成汇总行
							rowIdx++;
							createSheetRow(sheet, rowIdx, sgSetData, cRow, maxSize, sgSetCssList, false, null, null);
						}
					} // 完成一页的所有行
				} // 完成所有分页的生成

				// 添加格式
				addConditionalFormatting();
			}

			// 输出文件
			workbook.write(fileOutputStream);
			// The file name is URL-encoded because it may hold the document number and table name.
			ret.put("fileurl",
					WebUtils.getServletContext().getContextPath() + "/servlets/binserv/Download?filename="
							+ URLEncoder.encode(filePath.getName(), "UTF-8"));
			retCmd.setObject(ret);

			success = true;
		} finally {

			long end = System.currentTimeMillis();
			logger.debug("file: {}, data row count:{}, time:{} s, success: {}", filePath.getAbsolutePath(),
					fullRowCount, (end - begin) / 1000, success);
		}

		// dispose deletes the temporary files SXSSF used to stream rows to disk.
		workbook.close();
		workbook.dispose();

		return retCmd;
	}

	/**
	 * Writes one sheet row: the plain columns from cRow.row by type, then for each size group set
	 * an optional sum cell and maxSize size cells. Zero values become blank but still styled
	 * cells. On summary rows every cell uses rCss as legend name, and the size cells use
	 * rEditable.
	 */
	private void createSheetRow(Sheet sheet, int rowIdx, JSONArray sgSetData, CommonRowData cRow, int maxSize,
			JSONArray sgSetCssList, boolean isSummaryLine, Boolean rEditable, String rCss) {
		Row row = sheet.createRow(rowIdx);

		// 处理非size group set的列
		int colIdx = 0;
		String cellCss = isSummaryLine ? rCss : null;
		for (int j = 0; j < cRow.row.length(); j++) {
			// colIdx is still 0 here, so plain value j goes to sheet column j.
			ColumnType ct = columnTypes.get(colIdx + j);
			switch (ct.adColumnType) {
			case 0:
				// Missing or non-numeric values read as 0 and produce a blank cell.
				double doubleValue = cRow.row.optDouble(j, 0);
				if (doubleValue != 0) {
					Cell cell = createDataCell(row, colIdx + j, false, cellCss);
					cell.setCellValue(doubleValue);
				} else {
					createDataCellBlank(row, colIdx + j, false, cellCss);
				}
				break;
			case 2:
			case 3:
				Cell cell = createDataCell(row, colIdx + j, false, cellCss);
				cell.setCellValue(cRow.row.optString(j, ""));
				break;
			case 1:
				cell = createDataCell(row, colIdx + j, false, cellCss);
				Object obj = cRow.row.opt(j);
				if (obj instanceof Date) {
					cell.setCellValue((Date) obj);
				} else {
					cell.setCellValue(obj == null ? null : obj.toString());
				}
				break;
			}
		}

		colIdx += cRow.row.length();

		for (int j = 0; j < sgSetData.length(); j++) { // 处理各个尺码组
			// Index j of sgSetData matches index j of the configured sets, which also fixed the
			// header layout.
			SizeGroupSet sizeGroupSet = config.getSgset().get(j);
			JSONArray sgSetOne = sgSetData.getJSONArray(j);

			JSONArray sgSetCss = sgSetCssList.getJSONArray(j);

			if (sizeGroupSet.isShowSUM()) { // 生成sum列
				// The sum ignores missing entries, so sizes [2, null, 3] give 5.
				double v = sumUp(sgSetOne);
				if (v != 0) {
					Cell cell = createDataCell(row, colIdx, sizeGroupSet.isEditSUM(), cellCss);
					cell.setCellValue(v);
				} else {
					createDataCellBlank(row, colIdx, sizeGroupSet.isEditSUM(), cellCss);
				}
				colIdx++;
			}

			boolean sgSetEditable = sizeGroupSet.isEditable();
			// 生成尺码列
			for (int k = 0; k < maxSize; k++) {
				// Positions past this set's array or holding JSON null are never editable.
				boolean isNull = k >= sgSetOne.length() || sgSetOne.isNull(k),
						isCellEditable = sgSetEditable && !isNull;
				double v = 0;
				if (!isNull) {
					v = sgSetOne.optDouble(k, 0);
				}
				// Ordinary rows take the legend name per size from the css array; summary rows use
				// rCss.
				String cssName = isSummaryLine ? rCss : sgSetCss.optString(k);
				if (v != 0) {
					// rEditable is unboxed only when isSummaryLine is true, so ordinary rows may
					// pass null.
					Cell cell = createDataCell(row, colIdx, isSummaryLine ? rEditable : isCellEditable, cssName);
					cell.setCellValue(v);
				} else {
					createDataCellBlank(row, colIdx, isSummaryLine ? rEditable : isCellEditable, cssName);
				}

				colIdx++;
			}
		}
	}

	/**
	 * 添加条件格式
	 */
	private void addConditionalFormatting() {
		// Adds one rule per legend item to each selection column that has a value list and a
		// ColumnAlerter, using the same selection order as createHeaders so index i is also the
		// sheet column.
		QueryListConfig qlc = QueryListConfigManager.getInstance().getQueryListConfig(itemTable.getId(),
				svrConfig.getQlc());
		List<ColumnLink> selections = qlc.getSelections(userWeb.getSecurityGrade(), userWeb.getSession());

		SheetConditionalFormatting scf = sheet.getSheetConditionalFormatting();

		for (int i = 0, size = selections.size(); i < size; i++) {
			ColumnLink columnLink = selections.get(i);
			Column column = columnLink.getLastColumn();
			// Columns without a value list get no conditional formatting.
			if (column.getValues(TableManager.getDefaultSysLocale()) == null)
				continue; // 无条件类别
			ColumnAlerter columnAlerter = (ColumnAlerter) column.getUIAlerter();
			if (!Objects.nonNull(columnAlerter))
				continue; // 无UIAlerter

			ColumnType columnType = columnTypes.get(i);

			HorizontalAlignment horizontalAlignment = getColumnHorizontalAlignment(columnType);
			Legend legend = columnAlerter.getLegend(column);
			List<Legend.Item> itemList = legend.getItems();
			for (int itemIndex = 0; itemIndex < itemList.size(); itemIndex++) {
				Legend.Item item = itemList.get(itemIndex);

				String decimalFormat = null;
				// Number and date formats match the ones createHeaders gives the data style.
				if (columnType.adColumnType == 0) {
					// 小数位数为0的时候，不添加格式
					if (columnLink.getLastColumn().getScale() > 0)
						decimalFormat = QueryUtils.getDecimalFormat(columnLink.getLastColumn().getScale()).toPattern();
				} else if (columnType.adColumnType == 1) {
					decimalFormat = "yyyy/mm/dd hh:mm:ss";
				}

				XSSFCellStyle xssfCellStyle = (XSSFCellStyle) cellStyleHelper.getCellStyle(horizontalAlignment, false,
						false, null, null, item.getStyle(), false, decimalFormat);
				// The rule matches cells whose value equals the item description as a quoted text
				// literal.
				ConditionalFormattingRule rule = scf.createConditionalFormattingRule(
						ComparisonOperator.EQUAL, "\"" + item.getDescription() + "\"");

				FontFormatting fontFormatting = rule.createFontFormatting();
				// Font color and fill are copied from the style built out of the legend item's
				// style.
				fontFormatting.setFontColorIndex(xssfCellStyle.getFont().getXSSFColor().getIndex());
				fontFormatting.setFontColor(xssfCellStyle.getFont().getXSSFColor());

				PatternFormatting patternFormatting = rule.createPatternFormatting();
				patternFormatting.setFillPattern(xssfCellStyle.getFillPattern().getCode());
				patternFormatting.setFillBackgroundColor(xssfCellStyle.getFillForegroundXSSFColor());

				if (cRows != null) {
					// With 2 size groups and 50 rows in cRows the range covers 0-based rows 3 to
					// 52 of column i.
					scf.addConditionalFormatting(
							new CellRangeAddress[] {
									new CellRangeAddress(config.getSgdef().size() + 1,
											config.getSgdef().size() + cRows.size(), i, i) },
							rule);
				}
			}
		}
	}

	/**
	 * Same alignment choice as createHeaders: only type 2 is left-aligned.
	 */
	private HorizontalAlignment getColumnHorizontalAlignment(ColumnType columnType) {
		HorizontalAlignment horizontalAlignment;
		switch (columnType.adColumnType) {
		case 0:
			horizontalAlignment = HorizontalAlignment.RIGHT;
			break;
		case 1:
			horizontalAlignment = HorizontalAlignment.RIGHT;
			break;
		case 2:
			horizontalAlignment = HorizontalAlignment.LEFT;
			break;
		case 3:
			horizontalAlignment = HorizontalAlignment.RIGHT;
			break;
		default:
			horizontalAlignment = HorizontalAlignment.RIGHT;
			break;
		}
		return horizontalAlignment;
	}

	private double sumUp(JSONArray ja) {
		double sum = 0;
		for (int i = 0; i < ja.length(); i++) {
			double v = ja.optDouble(i, 0);
			// NaN values are also zeroed so the sum never becomes NaN.
			if (Double.isNaN(v)) {
				v = 0;
			}
			sum += v;
		}

		return sum;
	}

	/**
	 * 创建表头
	 * 
	 * <br>
	 * 行数为尺码组个数加1
	 * 
	 * @throws Exception
	 */
	private void createHeaders() throws Exception {
		ArrayList<ClientConfig.SizeGroupDefine> sgDefs = config.getSgdef();

		int maxSize = sgDefs.stream().mapToInt((sgdef) -> sgdef.getSizes().size()).max().orElse(0);

		QueryListConfig qlc = QueryListConfigManager.getInstance().getQueryListConfig(itemTable.getId(),
				svrConfig.getQlc());
		// The selection order fixes the plain columns' order in the sheet and in columnTypes.
		List<ColumnLink> selections = qlc.getSelections(userWeb.getSecurityGrade(), userWeb.getSession());

		columnTypes = new ArrayList<>();

		// The selection tag, when a JSONObject, supplies hex text color "fc" and background "bc"
		// for both header and data styles.
		selections.forEach((selection) -> {
			ColumnType columnType = new ColumnType();
			columnType.adColumnType = selection.getLastColumn().getType();

			HorizontalAlignment alignment;

			switch (columnType.adColumnType) {
			case 0:
				alignment = HorizontalAlignment.RIGHT;
				columnType.cellType = CellType.NUMERIC;
				break;
			case 1:
				alignment = HorizontalAlignment.RIGHT;
				columnType.cellType = CellType.STRING;
				break;
			case 2:
				alignment = HorizontalAlignment.LEFT;
				columnType.cellType = CellType.STRING;
				break;
			case 3:
				alignment = HorizontalAlignment.RIGHT;
				columnType.cellType = CellType.NUMERIC;
				break;
			default:
				alignment = HorizontalAlignment.RIGHT;
				columnType.cellType = CellType.STRING;
				break;
			}

			String hexColorText = null;
			String hexColorBackground = null;
			if (selection.getTag() != null && selection.getTag() instanceof JSONObject) {
				hexColorText = ((JSONObject) selection.getTag()).optString("fc");
				hexColorBackground = ((JSONObject) selection.getTag()).optString("bc");
			}
			CellStyle headerStyle = cellStyleHelper.getCellStyle(alignment, true, false, hexColorText,
					hexColorBackground, null, false, null);

			String fmt = null;
			if (columnType.adColumnType == 0) {
				// 小数位数为0的时候，不添加格式
				if (selection.getLastColumn().getScale() > 0)
					fmt = QueryUtils.getDecimalFormat(selection.getLastColumn().getScale()).toPattern();
			} else if (columnType.adColumnType == 1) {
				// 处理时间
				fmt = "yyyy/mm/dd hh:mm:ss";
			}

			CellStyle dataStyle = cellStyleHelper.getCellStyle(alignment, false, false, hexColorText,
					hexColorBackground, null, false, fmt);

			columnType.headerStyle = headerStyle;
			columnType.dataStyle = dataStyle;

			columnTypes.add(columnType);
		});

		svrConfig.getSgset().forEach((sgSet) -> {
			// For example a set with a sum column and maxSize 7 takes 8 columns; only its first
			// gets the first-column style, marking the set boundary.
			int sgColumns = (sgSet.isShowSUM() ? 1 : 0) + maxSize;

			ColumnType columnType = createSGSetCellColumnType(sgSet, true);
			columnTypes.add(columnType); // 尺码组集合的第一列

			columnType = createSGSetCellColumnType(sgSet, false);

			for (int col = 1; col < sgColumns; col++) {
				columnTypes.add(columnType);
			}
		});

		// 单元格高度是在此处设定的 行高参考行数调整
		short groupHeaderHeight = (short) (Math.ceil(config.getProps().at("/gridSetting/groupHeaderHeight").asInt(24) / 24.0)
				* sheet.getDefaultRowHeight()); // 表头设定的高度按24折算为行数，默认为一行
		// Configured pixel heights are converted to whole default rows, rounding up: 24 gives 1
		// row, 30 or 48 give 2.
		short headerHeight = (short) (Math.ceil(config.getProps().at("/gridSetting/headerHeight").asInt(24) / 24.0)
				* sheet.getDefaultRowHeight());

		boolean showSizeGroupName = config.getProps().at("/gridSetting/showSizeGroupName").asBoolean(false);

		Row row = null;
		String SUM_STRING = MessagesHolder.getInstance().getMessage(locale, "total-sum");
		ArrayList<ClientConfig.SizeGroupDefine> sizeGroupDefines = config.getSgdef();
		// 生成其他行
		for (int i = 0; i < sizeGroupDefines.size() + 1; i++) {
			// Rows 1 to sgdef size minus 1 get the group height; the last row is the title row and
			// gets headerHeight afterwards.
			row = sheet.createRow(i);
			if (i > 0 && i < sizeGroupDefines.size()) { // 尺码组名行不设高
				row.setHeight(groupHeaderHeight);
			}
			// Plain columns show the tag name "n" in row 0 and the column description in the last
			// header row.
			for (int j = 0; j < selections.size(); j++) {
				ColumnLink columnLink = selections.get(j);

				// 创建Cell
				Cell cell = createHeaderCell(row, j);
				// 合并名称
				if (i == 0) {
					if (columnLink.getTag() != null && columnLink.getTag() instanceof JSONObject) {
						String tagName = ((JSONObject) columnLink.getTag()).optString("n");
						if (Validator.isNotNull(tagName)) {
							cell.setCellValue(tagName);
						}
					}
				}
				// 写入标题
				if (i == sizeGroupDefines.size()) {
					cell.setCellValue(columnLink.getDescription(locale));
				}
			}
		}

		if (row == null) {
			throw new NDSRuntimeException("Must have at least one sizegroup");
		}

		row.setHeight(headerHeight);

		// create size group column header
		int colIdx = selections.size();
		for (int i = 0; i < config.getSgset().size(); i++) {
			SizeGroupSet sizeGroupSet = config.getSgset().get(i);

			int sgCols = (sizeGroupSet.isShowSUM() ? 1 : 0) + maxSize;
			row = sheet.getRow(0); // 尺码组集合名称

			Cell cell = createHeaderCell(row, colIdx);
			cell.setCellValue(sizeGroupSet.getDesc());
			// The set name spans all of the set's columns in row 0.
			sheet.addMergedRegion(new CellRangeAddress(0, 0, colIdx, colIdx + sgCols - 1));

			int sgDefSize = config.getSgdef().size();

			for (int j = 0; j < sgDefSize; j++) {
				ClientConfig.SizeGroupDefine sizeGroupDefine = config.getSgdef().get(j);
				// Size group j is written to row j+1, so the last group shares the title row.
				row = sheet.getRow(j + 1);

				for (int k = 0; k < sgCols; k++) {
					cell = createHeaderCell(row, colIdx + k);
				}

				// With groups A and B and names shown the sum column reads "A" then "B|" plus the
				// sum text; without names it reads "" then the sum text.
				if (sizeGroupSet.isShowSUM()) {
					String value = showSizeGroupName // 尺码组名称
							? j == sgDefSize - 1 ? sizeGroupDefine.getName() + "|" + SUM_STRING
									: sizeGroupDefine.getName()
							: j == sgDefSize - 1 ? SUM_STRING : "";
					row.getCell(colIdx).setCellValue(value);
				}

				// Groups with fewer sizes than maxSize leave their trailing header cells blank.
				for (int k = 0; k < sizeGroupDefine.getSizes().size(); k++) {
					String value = sizeGroupDefine.getSizes().get(k);
					// Only the first set, when it has no sum column, prefixes its first size with
					// the group name.
					if (i == 0 && k == 0 && showSizeGroupName && !sizeGroupSet.isShowSUM()) {
						value = sizeGroupDefine.getName() + "|" + value;
					}
					cell = row.getCell(colIdx + (sizeGroupSet.isShowSUM() ? 1 : 0) + k);
					cell.setCellValue(value);
				}
			}

			colIdx += sgCols;
		}

		// 固定列配置参数
		int fixedColumn = config.getProps().at("/gridSetting/fixedColumn").asInt(1);
		// 列头固定配置
		boolean fixedSizeGroups = config.getProps().at("/gridSetting/freezeSizeGroups").asBoolean(true);

		// 是否固定
		if(fixedSizeGroups)
			sheet.createFreezePane(fixedColumn, config.getSgdef().size() + 1);
		else
			sheet.createFreezePane(fixedColumn, 0, fixedColumn, 0);

		// Widths become 256 times width divided by 8: the default 80 gives 2560 units and 48 gives
		// 1536.
		int defaultWidth = config.getProps().at("/gridSetting/defaultWidth").asInt(80);
		int sizeDefaultWidth = config.getProps().at("/gridSetting/sizeDefaultWidth").asInt(48);

		// 列宽按 256*宽度/8 设置，默认80
		for (int i = 0; i < selections.size(); i++) {
			sheet.setColumnWidth(i, 256 * defaultWidth / 8);
		}

		for (int i = selections.size(); i < columnTypes.size(); i++) {
			sheet.setColumnWidth(i, 256 * sizeDefaultWidth / 8);
		}
	}

	/**
	 * Builds the shared styles for a set's columns: centered, the set's css, and a 0.00% data
	 * format when fmt starts with "percent"; the editable style gets no number format.
	 */
	private ColumnType createSGSetCellColumnType(SizeGroupSet sgSet, boolean isFirtColOfSgSet) {
		ColumnType columnType = new ColumnType();
		columnType.adColumnType = 0;

		HorizontalAlignment alignment = HorizontalAlignment.CENTER;

		CellStyle headerStyle = cellStyleHelper.getCellStyle(alignment, true, false, null, // fontColor
				null, // bgcolor
				sgSet.getCss(), isFirtColOfSgSet, null);

		String formatStr = null;
		String fmt = sgSet.getFmt();
		if (fmt != null && fmt.startsWith("percent")) {
			formatStr = "0.00%";
		}

		CellStyle dataStyle = cellStyleHelper.getCellStyle(alignment, false, false, null, // fontColor
				null, // bgcolor
				sgSet.getCss(), isFirtColOfSgSet, formatStr);

		CellStyle dataEditStyle = cellStyleHelper.getCellStyle(alignment, false, true, null, // fontColor
				null, // bgcolor
				sgSet.getCss(), isFirtColOfSgSet, // first col
				null);

		columnType.cellType = CellType.NUMERIC;

		columnType.headerStyle = headerStyle;
		columnType.dataStyle = dataStyle;
		columnType.dataStyleEdit = dataEditStyle;

		// One extra style per legend, keyed by name, for css-column sets.
		if (sgSet.isCssColumn() && svrConfig.getLegend() != null) {
			columnType.legendDataStyles = new HashMap<>();
			final String finalFormatStr = formatStr;
			svrConfig.getLegend().forEach(legend -> {
				CellStyle ls = cellStyleHelper.getCellStyle(
						alignment, 
						false, 
						false, 
						null, // fontColor 
						null, // bgcolor
						legend.getCss(), 
						isFirtColOfSgSet, // first col
						finalFormatStr);

				columnType.legendDataStyles.put(legend.getName(), ls);
			});
		}

		return columnType;
	}

	/**
	 * A legend style found by name wins; otherwise the editable flag chooses between the edit and
	 * plain data styles.
	 */
	private Cell createDataCell(Row row, int col, boolean editable, String legend) {
		ColumnType columnType = columnTypes.get(col);
		Cell cell = row.createCell(col, columnType.cellType);

		CellStyle cellStyle = null;
		if (Validator.isNotNull(legend) && columnType.legendDataStyles != null) {
			cellStyle = columnType.legendDataStyles.get(legend);
		}
		if (cellStyle == null) {
			cellStyle = editable ? columnType.dataStyleEdit : columnType.dataStyle;
		}

		cell.setCellStyle(cellStyle);

		return cell;
	}

	/**
	 * Same style choice as createDataCell, but the cell is created BLANK so zero values show
	 * empty.
	 */
	private Cell createDataCellBlank(Row row, int col, boolean editable, String legend) {
		ColumnType columnType = columnTypes.get(col);
		Cell cell = row.createCell(col, CellType.BLANK);

		CellStyle cellStyle = null;
		if (Validator.isNotNull(legend) && columnType.legendDataStyles != null) {
			cellStyle = columnType.legendDataStyles.get(legend);
		}
		if (cellStyle == null) {
			cellStyle = editable ? columnType.dataStyleEdit : columnType.dataStyle;
		}

		cell.setCellStyle(cellStyle);

		return cell;
	}

	/**
	 * Requires columnTypes to already hold an entry for col.
	 */
	private Cell createHeaderCell(Row row, int col) {
		Cell cell = row.createCell(col, CellType.STRING);

		cell.setCellStyle(columnTypes.get(col).headerStyle);

		return cell;
	}

	/**
	 * Loads the server configuration and converts it to the client config while a Jedis connection
	 * is open; the connection is closed on return.
	 */
	private void setupConfig() throws Exception {
		ServerConfig svrConf = loadServerConfig(requestObj);

		try (Jedis jedis = WebUtils.getJedis()) {
			// 首选导出全部
			boolean isFullSizeGroups = true;
			// Exporting all size groups is the default when the property is absent.
			if (svrConf.getProps() != null) {
				isFullSizeGroups = svrConf.getProps().at("/exportFullSizeGroups").asBoolean(true);
			}

			ConfigConverter convert = new ConfigConverter(svrConf, getInt(requestObj, "id"), isFullSizeGroups, false,
					userWeb, event.getContext().getHttpServletRequest(),
					conn, jedis);
			convert.convert();
			config = convert.getConfig();
		}
	}

	/**
	 * Creates the user's web folder if it is missing, with one mkdir level only. Template files
	 * are named after the table, data files after the document number, plus an HHmm suffix, so two
	 * exports of the same document within one minute get the same name.
	 */
	private File newFilePath() {
		String folder = userWeb.getWebFolder().getAbsolutePath();
		File folderFile = new File(folder);
		if (!folderFile.exists()) {
			if (!folderFile.mkdir()) {
				logger.error("Fail to create folder " + folder);
				throw new NDSRuntimeException("No permission to create user folder on server");
			}
		}
		String fileName = null;
		if (isTemplate) {
			fileName = masterTable.getRealTableName() + "_"
					+ new SimpleDateFormat("HHmm").format(new Date()) + ".xlsx";
		} else {
			// Reads the master table's alternate key value for the current record to use as the
			// document number.
			String docSQL = "select " + masterTable.getAlternateKey().getName() + " from "
					+ masterTable.getRealTableName() + " " + masterTable.getName() + " where id=?";
			String docNo = (String) engine.doQueryOne(docSQL, new Object[] { objectId }, conn);
			fileName = docNo + "_" + new SimpleDateFormat("HHmm").format(new Date()) + ".xlsx";
		}
		return new File(folderFile, fileName);
	}

}
