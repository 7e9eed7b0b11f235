/*
 * Writes a query's rows to an Excel sheet with sizes laid out across columns. Rows that match on
 * every column except the attribute set instance column and the columns shown after it become one
 * sheet row. Each source row's size values land in a block of that row, at a column found by a
 * per-row database lookup. execute checks the table, picks a streaming or in-memory workbook, and
 * locates the key columns with initConfig. It then writes a multi-row header whose height sets
 * rowIndex, and writes rows through setCommonData and setSizeData. Indices, styles, widths and the
 * prepared statement are instance state set during each execute call, so initConfig and
 * initCellStyle must run before any header or data cell is written.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.event.NDSEventException;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.excel.ExcelUtil;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QueryRequest;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.SQLTypes;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONArray;

public class ExportExcelForHorizontalRow extends Command {

	/**
	 * Applied only when XLSX is not the default, because the HSSF .xls format holds at most 65536
	 * rows; the count is checked before any file or workbook is created.
	 */
	private static final int MAX_REPORT_LINES = 65535; 

	/**
	 * Returns one row per size attribute with clrsize = 2, its values joined by commas in matrix
	 * column order, longest joined string first; addSheetHeader takes the width of the size block
	 * from that first row.
	 */
	private static final String sizeHorizontalRowSql = "select listagg(av.value, ',') within group(order by to_number(av.martixcol), av.value) sizes from m_attributevalue av, m_attribute ma where av.m_attribute_id = ma.id and av.clrsize = 2 group by av.m_attribute_id order by length(sizes) desc";
	 
	/**
	 * Positions in the native column array of M_PRODUCT_ID and M_ATTRIBUTESETINSTANCE_ID; -1 until
	 * initConfig finds them.
	 */
	private int pdtIndex = -1;
	private int asiIndex = -1;
	/**
	 * Indices of the columns displayed after the attribute set instance column, in array order;
	 * their values fill the size block instead of ordinary cells.
	 */
	private ArrayList<Integer> asiLevelIndex;
	/**
	 * Set by addSheetHeader to the number of size groups, which is the index of the level-name
	 * header row, so data starts at rowIndex + 1.
	 */
	private int rowIndex = -1;
	/**
	 * Column widths in 1/256-character units, keyed by column index, applied to the sheet only
	 * after all rows are written.
	 */
	private JSONArray columnWidth;
	
	/**
	 * Maps a merge key from uniqueKey to the sheet row that already holds that key's common
	 * values.
	 */
	private HashMap<String, Integer> uniqueMap;
	
	private CellStyle dateCellStyle;
	private CellStyle datetimeCellStyle;
	private CellStyle stringCellStyle;
	private CellStyle numberCellStyle;
	private CellStyle defaultCellstyle;
	
	/**
	 * Takes the product name twice and then the size code; it is prepared once per export, reused
	 * for every data row, and closed in the finally block.
	 */
	private PreparedStatement selectPdtSizeMatrixcol;
	
	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException , RemoteException{
		// Rejects any main table that ExcelUtil.isSizeTable does not accept before any query or
		// file work starts.
		checkConfig(event);
		
		String sql = (String) event.getParameterValue("sql");
		logger.debug("sql:" + sql);

		String location = (String) event.getParameterValue("location");

		QueryRequest req = (QueryRequest) event.getParameterValue("request");
		String fileName = (String) event.getParameterValue("filename");

		boolean showColumnName = ((Boolean) event.getParameterValue("showname")).booleanValue();
		String[] colNames = (String[]) event.getParameterValue("columnnames");
		Column[] cols = (Column[]) event.getParameterValue("columns");

		boolean ak = ((Boolean) event.getParameterValue("ak")).booleanValue();
		boolean pk = ((Boolean) event.getParameterValue("pk")).booleanValue();
		Column[] nativeCols = null;

		boolean importFormat = ((Boolean) event.getParameterValue("import_fmt")).booleanValue();
		// Import format rebuilds the request over the main table's columns. A reference column is
		// selected through its referenced table's alternate key and labelled "column.key". cols
		// holds the column whose value is shown, while nativeCols keeps the main-table column so
		// initConfig can still match it by name.
		if (importFormat) {
			ArrayList<Column> al = req.getMainTable().getColumns(new int[] { 1 }, false, Integer.MAX_VALUE);
			colNames = new String[al.size()];
			cols = new Column[al.size()];
			nativeCols = new Column[al.size()];
			Expression expr = req.getParamExpression();
			QueryRequestImpl reqImport = QueryEngine.getInstance().createRequest(event.getQuerySession());
			reqImport.setMainTable(req.getMainTable().getId());
			for (int i = 0; i < al.size(); i++) {
				Column col = al.get(i);
				if (col.getReferenceTable() != null) {
					colNames[i] = (col.getDescription(event.getLocale()) + "." + col.getReferenceTable().getAlternateKey().getDescription(event.getLocale()));
					reqImport.addSelection(new int[] { col.getId(), col.getReferenceTable().getAlternateKey().getId() }, false, null);
					cols[i] = col.getReferenceTable().getAlternateKey();
				} else {
					colNames[i] = col.getDescription(event.getLocale());
					reqImport.addSelection(col.getId());
					cols[i] = col;
				}
				nativeCols[i] = al.get(i);
			}
			// The original filter and sort order carry over to the rebuilt request, and sql is
			// regenerated so that the query matches the new selection.
			reqImport.addParam(expr);
			reqImport.setOrderBy(req.getOrderColumnLink(), req.isAscendingOrder());
			req = reqImport;
			sql = req.toSQL();
		}

		if ((!ConfigValues.EXCEL_DEFAULT_XLSX) && (QueryEngine.getInstance().getTotalResultRowCount(req) > MAX_REPORT_LINES)) {
			throw new NDSException("@file-lines-greater-than@" + MAX_REPORT_LINES + "," + "@please-export-by-page@");
		}

		// mkdirs' result is not checked; if the directory cannot be made, the error surfaces when
		// the output stream is opened.
		File svrDir = new File(location);
		if (!svrDir.isDirectory())
			svrDir.mkdirs();

		String fullFileName = location + File.separator + fileName;

		Locale locale = event.getLocale();

		Connection conn = null;
		// One connection serves the prepared size lookup and the data query; it is closed in
		// finally on both paths.
		conn = QueryEngine.getInstance().getConnection();
		Workbook wb = null;

		try {
			Sheet sheet = null;
			Row row = null;
			
			if (ConfigValues.EXCEL_DEFAULT_XLSX) {
				int rowAccessWindowSize = ConfigValues.get("excel.row_access_window_size", 100);
				// SXSSF keeps only this many rows in memory and flushes older ones to disk. A
				// flushed row can no longer be fetched with getRow, so rows sharing a key are
				// written one after another.
				wb = new SXSSFWorkbook(rowAccessWindowSize);
				logger.debug("new SXSSFWorkbook(" + rowAccessWindowSize + ") for export");
			} else {
				wb = new HSSFWorkbook();
			}
			
			sheet = wb.createSheet("download");
			
			initCellStyle(wb);
			
			int i = 0;
			
			// Without caller-supplied columns, the shown columns are the last column of each
			// display link, and the native columns are the first.
			if (cols == null) {
				logger.debug("cols is null");
				cols = getDisplayColumns(req, pk, ak);
			}
			if (nativeCols == null) {
				nativeCols = getNativeColumn(req, pk, ak);
			}
			
			row = null;
			columnWidth = new JSONArray();

			// Must run before the header and the rows, since both skip the positions it records
			// and size their blocks from asiLevelIndex.
			initConfig(nativeCols);

			// the size block's start is counted from the names, shown or not
			if (colNames == null) {
				logger.debug("columnNames is null");
				colNames = getDisplayColumnNames(false, req, pk, ak, locale);
			}
			if (showColumnName) {
				addSheetHeader(sheet, colNames, conn);
			}
			
			initPreparedStatement(conn);
			
			// Size-level values sit in the last asiLevelIndex.size() columns of colNames; with 8
			// names and 2 levels the size block starts at 8 - 1 - 2 = 5, matching the column count
			// left after skipping the ASI and level columns. asiLevelIndex is set by initConfig.
			int asiStartIndex = colNames.length - 1 - asiLevelIndex.size();

			// The whole result is held in memory as arrays, one per row, with values in the same
			// order as cols.
			JSONArray data = QueryEngine.getInstance().doQueryJSONArray(sql, null, conn);
			
			if (data != null && data.length() != 0){
				uniqueMap = new HashMap<String, Integer>();
				JSONArray singleData = null;
				int unique = 0;
				// rows of one key are visited together so a reused row is still held in memory
				LinkedHashMap<String, ArrayList<Integer>> groups = new LinkedHashMap<String, ArrayList<Integer>>();
				for (i = 0; i < data.length(); i++) {
					String key = uniqueKey(data.getJSONArray(i));
					ArrayList<Integer> group = groups.get(key);
					if (group == null) {
						group = new ArrayList<Integer>();
						groups.put(key, group);
					}
					group.add(i);
				}
				ArrayList<Integer> order = new ArrayList<Integer>();
				for (ArrayList<Integer> group : groups.values()) {
					order.addAll(group);
				}
				for(i = 0;i < data.length();i++){
					singleData = data.getJSONArray(order.get(i));

					// rows sharing all non-size values are merged into one sheet row
					String key = uniqueKey(singleData);

					// A key seen before reuses its sheet row and only adds that row's size cells.
					if (uniqueMap.containsKey(key)){
						row = sheet.getRow(uniqueMap.get(key));
						if (row == null) {
							row = sheet.createRow((uniqueMap.get(key)));
						}
						setSizeData(singleData, row, conn, asiStartIndex);
					}else{
						// With two size groups rowIndex is 2, so the first key goes to sheet row
						// 3, just under the level-name row.
						unique++;
						uniqueMap.put(key, unique + rowIndex);
						row = sheet.createRow((unique + rowIndex));
						setCommonData(singleData, cols, row);
						setSizeData(singleData, row, conn, asiStartIndex);
					}
				}
				
				
			}
			
			for(int j= 0;j < columnWidth.length();j++){
				sheet.setColumnWidth(j, columnWidth.optInt(j));
			}
			
			// dispose removes the temporary files that back an SXSSF workbook once it has been
			// written.
			FileOutputStream fileOut = new FileOutputStream(fullFileName);
			wb.write(fileOut);
			fileOut.close();
			sheet = null;
			if (wb instanceof SXSSFWorkbook) {
				((SXSSFWorkbook) wb).dispose();
			}
			wb = null;
			
			ValueHolder v = new ValueHolder();
			v.put("message", "@complete@:" + fileName);
			return v;
		} catch (Exception e) {
			logger.error("Could not export to excel file:" + location + File.separator + fileName, e);
			// NDSException passes through unchanged; any other failure is wrapped so callers see a
			// single exception type.
			if (!(e instanceof NDSException)) {
				throw new NDSEventException("@exception@", e);
			} else
				throw ((NDSException) e);
		} finally {
			// Close failures are swallowed so they cannot replace the returned value or the
			// exception already thrown.
			try {
				conn.close();
			} catch (SQLException e) {
			}
			try {
				if (selectPdtSizeMatrixcol != null)
					selectPdtSizeMatrixcol.close();
			} catch (SQLException e) {
			}
			// wb is set to null after a successful write, so this only disposes a workbook left by
			// a failure.
			if (wb instanceof SXSSFWorkbook) {
				((SXSSFWorkbook) wb).dispose();
			}
		}
	}
	
	/**
	 * Concatenates every value except the ASI and level columns, each followed by "_", with JSON
	 * null written as "null". For example, [P1, red, ASI9, 3, 5] with asiIndex 2 and levels {3, 4}
	 * gives "P1_red_".
	 */
	private String uniqueKey(JSONArray singleData) {
		StringBuilder sb = new StringBuilder();
		for (int ii = 0; ii < singleData.length(); ii++) {
			if (asiIndex == ii || asiLevelIndex.contains(ii)) {
				continue;
			}
			sb.append(singleData.optString(ii, "null") + "_");
		}
		return sb.toString();
	}
	
	/**
	 * Finds which size block the row's ASI value belongs to and writes one numeric cell per level
	 * column there. The column is asiStartIndex + levels × matrixcol + i, so with a start of 5, 2
	 * levels and matrixcol 3, values go to columns 11 and 12.
	 */
	private void setSizeData(JSONArray singleData, Row row, Connection conn, int asiStartIndex) throws Exception {
		Cell cell = null;
		
		String pdtName = singleData.getString(pdtIndex);
		String value2_code = singleData.getString(asiIndex);
		
		selectPdtSizeMatrixcol.setString(1, pdtName);
		selectPdtSizeMatrixcol.setString(2, pdtName);
		selectPdtSizeMatrixcol.setString(3, value2_code);
		
		ResultSet rs = selectPdtSizeMatrixcol.executeQuery();
		// If the lookup finds no row, matrixcol stays -1 and no size cells are written.
		int matrixcol = -1;
		int minMatrixcol = -1;
		// Only the first result row is read.
		if(rs.next()){
			matrixcol = rs.getInt(1);
			minMatrixcol = rs.getInt(2);
			
			// size columns numbered from 1 are shifted to start at 0
			if (minMatrixcol == 1) {
				matrixcol--;
			}
		}
		if (matrixcol < 0) {
			return;
		}
		
		int size = asiLevelIndex.size();
		for(int i = 0;i < size;i++){
			cell = row.createCell(asiStartIndex + asiLevelIndex.size() * matrixcol + i);
			// Missing or non-numeric values leave the created cell empty.
			if (singleData.optInt(asiLevelIndex.get(i), -1) != -1) {
				cell.setCellValue(singleData.optInt(asiLevelIndex.get(i)));
				cell.setCellType(CellType.NUMERIC);
				cell.setCellStyle(numberCellStyle);
			}
		}
	}
	
	/**
	 * Subquery a lists every matrix column of the product's size group attribute. Subquery b finds
	 * the matrix column of the attribute value whose ASI code matches, across the product's
	 * aliases. Grouped by b's matrix column, min(allmartixcol) gives the lowest matrix column of
	 * the group, which shows whether numbering starts at 1.
	 */
	private void initPreparedStatement(Connection conn) throws Exception{
		String sql = "select martixcol, min(allmartixcol) "
				+ " from "
				+ "("
				+ "(select to_number(mav.martixcol) allmartixcol, m.id "
				+ "  from m_product m, m_attribute ma, m_attributevalue mav "
				+ "  where m.name = ? "
				+ "    and m.m_sizegroup_id = ma.id "
				+ "    and mav.m_attribute_id = ma.id) a"
				+ " left join "
				+ "(select mav.martixcol, asi.value2_code, mpa.m_product_id "
				+ "   from m_product_alias        mpa, "
				+ "        m_attributevalue       mav, "
				+ "        m_attributesetinstance asi,"
				+ "        m_product              pdt "
				+ "  where mpa.m_product_id = pdt.id "
				+ "    and pdt.name = ? "
				+ "    and mav.id = asi.value2_id "
				+ "    and asi.value2_code = ? "
				+ "    and mpa.m_attributesetinstance_id = asi.id"
				+ ") b "
				+ "on a.id = b.m_product_id"
				+ ") "
				+ "group by martixcol";
		selectPdtSizeMatrixcol = conn.prepareStatement(sql);
	}
	
	private void initCellStyle(Workbook wb){
		// One font object is shared by all five styles created below.
		Font font = getDefaultFont(wb);
		DataFormat format = wb.createDataFormat();
		
		dateCellStyle = wb.createCellStyle();
		dateCellStyle.setFont(font);
		dateCellStyle.setDataFormat(format.getFormat("yyyy-MM-dd"));
		
		datetimeCellStyle = wb.createCellStyle();
		datetimeCellStyle.setDataFormat(format.getFormat("yyyy-MM-dd hh:mm:ss"));
		datetimeCellStyle.setFont(font);
		
		stringCellStyle = wb.createCellStyle();
		stringCellStyle.setDataFormat(format.getFormat("text"));
		stringCellStyle.setFont(font);

		
		numberCellStyle = wb.createCellStyle();
		numberCellStyle.setDataFormat(format.getFormat("General"));
		numberCellStyle.setFont(font);
		
		// Bold is set only after the four data styles have been created and before the header
		// style is made.
		font.setBold(true);
		defaultCellstyle = wb.createCellStyle();
		defaultCellstyle.setAlignment(HorizontalAlignment.CENTER);
		defaultCellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
		defaultCellstyle.setFont(font);
	}
	
	/**
	 * Writes the common columns to consecutive cells from 0, skipping the ASI and level positions
	 * so that each cell sits under its header. A null or empty value leaves its cell blank.
	 */
	private void setCommonData(JSONArray singleData, Column[] cols, Row row) throws Exception {
		
		TableManager manager = TableManager.getInstance();
		Cell cell = null;
		String value = null;
		int j = 0;
		for(int i = 0;i < cols.length;i++){
			if (asiIndex == i || asiLevelIndex.contains(i)) {
				continue;
			}
			cell = row.createCell(j);
			
			Column col = cols[i];
			switch (col.getType()) {
			case Column.NUMBER:
				value = singleData.optString(i);
				if (Validator.isNotNull(value)) {
					// Value-limited numbers are shown as their description text in the default
					// system locale rather than as the stored number.
					if (col.isValueLimited()) {
						value = manager.getColumnValueDescription(col.getId(), value, TableManager.getDefaultSysLocale());
						cell.setCellStyle(stringCellStyle);
						cell.setCellType(CellType.STRING);
						cell.setCellValue(value);
					} else {
						cell.setCellValue(singleData.getDouble(i));
						cell.setCellStyle(numberCellStyle);
					}
				}
				break;
			
			case Column.DATE:
				// SQL type 14 is a datetime column
				if (cols[i].getSQLType() == SQLTypes.TIMESTAMP) {
					value = singleData.optString(i);
					if (Validator.isNotNull(value)) {
						
						cell.setCellValue(value);
						cell.setCellStyle(datetimeCellStyle);
					}
				} else {
					value = singleData.optString(i);
					if (Validator.isNotNull(value)) {
						cell.setCellValue(value);
						cell.setCellStyle(dateCellStyle);
					}
				}
				break;
			case Column.STRING:
				value = singleData.optString(i);
				if (Validator.isNotNull(value)) {
					if (col.isValueLimited())
						value = manager.getColumnValueDescription(col.getId(), value, TableManager.getDefaultSysLocale());
					cell.setCellType(CellType.STRING);
					cell.setCellStyle(stringCellStyle);
					cell.setCellValue(value);
				}

				break;
			case Column.DATENUMBER:
				value = singleData.optString(i);
				if (Validator.isNotNull(value)) {
					try {
						// DATENUMBER text is parsed into a real date; if parsing fails, the raw
						// text is written without the date style.
						cell.setCellValue(QueryUtils.dateNumberFormatter.get().parse(value));
						cell.setCellStyle(dateCellStyle);
					} catch (Throwable t) {
						cell.setCellValue(value);
					}
				}

				break;
			default:
				logger.debug("Find at cell(" + rowIndex + "," + (i + 1) + ") type is invalid");
			}
			logger.debug("colname:" + col.getName());
			logger.debug("j:" + j);
			logger.debug("value:" + value);
			
			j++;
		}
	}
	
	/**
	 * Takes the first column of each display link, which is the main-table column that initConfig
	 * matches by name.
	 */
	private Column[] getNativeColumn(QueryRequest req, boolean pk, boolean ak) {

		int[] ids = req.getReportDisplayColumnIndices(pk, ak);
		ArrayList<ColumnLink> selections = req.getAllSelectionColumnLinks();
		Column[] cols = new Column[ids.length];

		for (int i = 0; i < ids.length; ++i) {
			ColumnLink clink = selections.get(ids[i]);
			cols[i] = clink.getColumns()[0];
		}

		return cols;
	}
	
	/**
	 * Row 0 holds the common column names, each merged down to row sizeGroupLength. Rows 0 to n-1
	 * hold each size group's values, one per block. Row n repeats the level names in every block.
	 * With two groups, sizes sit in rows 0 and 1, level names in row 2, and data starts at row 3.
	 */
	private void addSheetHeader(Sheet sheet, String[] colNames, Connection conn) throws Exception{
		Row row = null;
		Cell cell = null;
		
		JSONArray sizes = QueryEngine.getInstance().doQueryObjectArray(sizeHorizontalRowSql, null);
		
		int sizeGroupLength = sizes.length();
		
		row = sheet.createRow(0);
		
		this.rowIndex = sizes.length();
		
		int j = 0;
		
		int length = colNames.length;
		for(int i = 0;i < length;i++){
			if (i == asiIndex || asiLevelIndex.contains(i)) {
				continue;
			}
			
			cell = row.createCell(j);
			cell.setCellValue(colNames[i]);
			// Width is twice the name's byte length in 1/256 units; a 4-byte name gives 4 × 2 ×
			// 256 = 2048, and a width is only ever raised.
			if (Validator.isNotNull(colNames[i]) && columnWidth.optInt(i, 0) < (colNames[i].getBytes().length * 2 * 256)) {
				columnWidth.put(i, (colNames[i].getBytes().length * 2 * 256));
			}
			cell.setCellStyle(defaultCellstyle);
			sheet.addMergedRegion(new CellRangeAddress(0, sizeGroupLength, j, j));
			j++;
		}
		
		
		// one header row per size group, each size spanning all size level columns
		String size = null;
		String[] rowSize = null;
		// The first row has the longest joined string, and its value count sets how many blocks
		// get level-name cells.
		int maxSizeNum = sizes.getJSONObject(0).getString("sizes").split(",").length;
		int asiStartIndex = colNames.length - 1 - asiLevelIndex.size();
		for(int i = 0;i < sizes.length();i++){
			size = sizes.getJSONObject(i).getString("sizes");
			rowSize = size.split(",");
			row = sheet.getRow(i);
			if (row == null) {
				row = sheet.createRow(i);
			}
			
			for(int ii = 0;ii < rowSize.length;ii++){
				// With a start of 5 and 2 levels, size ii = 1 goes in column 7, merged across
				// columns 7 and 8.
				cell = row.createCell(asiStartIndex + asiLevelIndex.size() * ii);
				cell.setCellValue(rowSize[ii]);
				if (Validator.isNotNull(rowSize[ii]) && columnWidth.optInt(ii, 0) < (rowSize[ii].getBytes().length * 2 * 256)) {
					columnWidth.put(ii, (rowSize[ii].getBytes().length * 2 * 256));
				}
				cell.setCellType(CellType.STRING);
				if (asiLevelIndex.size() > 1) {
					sheet.addMergedRegion(new CellRangeAddress(i, i, asiStartIndex + asiLevelIndex.size() * ii, asiStartIndex + asiLevelIndex.size() * (ii + 1) - 1));
				}
			}
		}

		// A new row at sizeGroupLength, below every size group row, holds one level name per cell
		// in each block.
		row = sheet.createRow(sizeGroupLength);
		for(int i = 0;i < maxSizeNum;i++){
			for(int ii = 0;ii < asiLevelIndex.size();ii++){
				cell = row.createCell(asiStartIndex + i * asiLevelIndex.size() + ii);
				cell.setCellValue(colNames[asiLevelIndex.get(ii)]);
				if (Validator.isNotNull(colNames[asiLevelIndex.get(ii)]) && columnWidth.optInt(ii, 0) < (colNames[asiLevelIndex.get(ii)].getBytes().length * 2 * 256)) {
					columnWidth.put(ii, (colNames[asiLevelIndex.get(ii)].getBytes().length * 2 * 256));
				}
				cell.setCellType(CellType.STRING);
				cell.setCellStyle(defaultCellstyle);
			}
		}
	}
	
	 /**
	  * Names are matched exactly. Level columns are those whose display order is greater than the
	  * ASI column's, taken in array order. Missing product or ASI columns, or no level columns,
	  * throw NDSException.
	  */
	 private void initConfig(Column[] cols) throws NDSException{
		Column col = null;
		
		int asiOrder = 0;
		asiLevelIndex = new ArrayList<Integer>();
		
		int length = cols.length;
		for(int i = 0;i < length;i++){
			col = cols[i];
			if(col.getName().equals("M_PRODUCT_ID")){
				this.pdtIndex = i;
			}else if(col.getName().equals("M_ATTRIBUTESETINSTANCE_ID")){
				this.asiIndex = i;
				asiOrder = col.getDisplayOrder();
			}
		}
		
		if (pdtIndex == -1){
			throw new NDSException("没有配置M_PRODUCT_ID");
		}
		
		if (asiIndex == -1){
			throw new NDSException("没有配置M_ATTRIBUTESETINSTANCE_ID");
		}
		
		// columns displayed after the attribute set instance hold the per-size values
		int length1 = cols.length;
		for(int i = 0;i < length1;i++){
			col = cols[i];
			if(col.getDisplayOrder() > asiOrder && !col.getName().equals("M_ATTRIBUTESETINSTANCE_ID")){
				this.asiLevelIndex.add(i);
			}
		}
		
		if (asiLevelIndex.size() == 0){
			throw new NDSException("M_ATTRIBUTESETINSTANCE_ID后面没有配置字段");
		}
	 }
	 
	 private void checkConfig(DefaultWebEvent event) throws NDSException{
		 QueryRequest req = (QueryRequest) event.getParameterValue("request");
		 
		 Table table = req.getMainTable();
		 
		 boolean flag = ExcelUtil.isSizeTable(table);
		 
		 if (!flag){
			 throw new NDSException(table.getDescription(TableManager.getDefaultSysLocale()) + "不满足尺码横排条件");
		 }
	 }
	 
	@SuppressWarnings("unchecked")
	private String[] getDisplayColumnNames(boolean showNullableIndicator, QueryRequest req, boolean pk, boolean ak, Locale locale) throws QueryException {
		int[] ids = req.getReportDisplayColumnIndices(pk, ak);
		ArrayList<ColumnLink> selections = req.getAllSelectionColumnLinks();
		String[] dcns = new String[ids.length];
		ArrayList<Column> cls = req.getMainTable().getAllColumns();
		Column col = null;

		for (int i = 0; i < ids.length; ++i) {
			ColumnLink clink = selections.get(ids[i]);
			for (int j = 0; j < cls.size(); j++) {
				col = cls.get(j);

				ColumnLink colLink = col.getColumnLink();
				if (col.getReferenceColumn() != null) {
					colLink.addColumn(col.getReferenceTable().getAlternateKey());
				}
				if (clink.equals(colLink)) {
					dcns[i] = col.getDescription(locale);
					break;
				}
			}
			if (dcns[i] == null) {
				dcns[i] = "";
				int len = clink.getColumns().length;
				for (int j = 0; j < len; j++) {
					dcns[i] = (dcns[i] + clink.getColumns()[j].getDescription(locale) + (j < len - 1 ? "." : ""));
				}
				dcns[i] = (dcns[i] + (showNullableIndicator ? (clink.getColumns()[0].isNullable()) ? " " : "*" : " "));
			}
		}

		return dcns;
	}

	/**
	 * Takes the last column of each display link, the one whose value appears in the result.
	 */
	private Column[] getDisplayColumns(QueryRequest req, boolean pk, boolean ak) {
		int[] ids = req.getReportDisplayColumnIndices(pk, ak);
		ArrayList<ColumnLink> selections = req.getAllSelectionColumnLinks();
		Column[] cols = new Column[ids.length];

		for (int i = 0; i < ids.length; ++i) {
			ColumnLink clink = selections.get(ids[i]);
			cols[i] = clink.getLastColumn();
		}

		return cols;
	}

	/**
	 * A 10-point font created in the given workbook and shared by all cell styles.
	 */
	private Font getDefaultFont(Workbook wb) {
		Font font = wb.createFont();
		font.setFontHeightInPoints((short) 10);
		font.setFontName("宋体");
		return font;
	}
}
