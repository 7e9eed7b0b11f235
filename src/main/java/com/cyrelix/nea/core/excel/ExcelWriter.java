/*
 * Streams tabular data into an Excel workbook that holds only a window of rows in memory, then
 * writes it to a stream or a file. A caller sets per-column formatting with one of the withColumn
 * methods, or lets query metadata do it through withMetaHeader. It can then write header rows and
 * run a SQL query. The query's rows reach an inner handler that turns each value into a typed,
 * styled cell. Headers and data share the column list, row counter and locale, so rows are
 * appended in call order. Saving also disposes the streaming workbook's temporary files.
 */
package com.cyrelix.nea.core.excel;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.ObjectResultHandler;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.ColumnImpl;
import com.cyrelix.nea.core.schema.SQLTypes;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.ColumnInterpretException;
import com.cyrelix.nea.util.ColumnInterpreter;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ExcelWriter {
	private static final Logger log = LoggerFactory.getLogger(ExcelWriter.class);

	private TableManager manager;
	private Workbook workbook;
	private Sheet sheet;
	private CellStyleHelper cellStyleHelper;
	/**
	 * Index of the next row to create; writeHeader and the row handler both advance it, so header
	 * rows and data rows stack in the order they are written.
	 */
	private int rowIdx;
	/**
	 * Number of data rows written by the most recent writeData call; it is reset to zero at the
	 * start of each call.
	 */
	private int dataLength;

	/**
	 * Formatting settings derived once per column; adColumnType (0 numeric, 1 timestamp, 2 string,
	 * 3 date) chooses both the cell style and the branch the row handler uses to write values.
	 */
	private static class ColumnInfo {
		int adColumnType;
		CellType cellType;
		CellStyle headerStyle;
		CellStyle dataStyle;
		ColumnInterpreter interpreter;
	}

	/**
	 * Indexed by cell position; writeHeader and handleRow call columns.get(j), so this list needs
	 * at least as many entries as the widest row, or an IndexOutOfBoundsException is thrown.
	 */
	private List<ColumnInfo> columns = new ArrayList<>(); 
	private Locale locale;
	private boolean isMetaHeader; 

	public ExcelWriter(String sheetName) throws Exception {
		manager = TableManager.getInstance();
		// The window of 100 means only the last 100 created rows stay in memory; older rows are
		// flushed to temporary storage and can no longer be changed.
		SXSSFWorkbook wb = new SXSSFWorkbook(100);
		sheet = wb.createSheet(sheetName);
		cellStyleHelper = new CellStyleHelper(wb);
		rowIdx = 0;
		// Defaults to the locale of the current Spring context; the column interpreters use it
		// when turning stored values into display text.
		locale = LocaleContextHolder.getLocale();
		((SXSSFSheet)sheet).trackAllColumnsForAutoSizing();
		
		workbook = wb;
	}
	
	public ExcelWriter() throws Exception {
		this("Sheet1");
	}

	/**
	 * reset locale to a given locale
	 * 
	 * @param locale
	 * @return this writer
	 */
	public ExcelWriter withLocale(Locale locale) {
		this.locale = locale;
		return this;
	}

	private ColumnInfo createColumnInfo(int columnType, Column column, ColumnLink columnLink) {
		ColumnInfo colInfo = new ColumnInfo();

		// A column link takes priority: its last column replaces any column passed in.
		if (columnLink != null) {
			column = columnLink.getLastColumn();
		}

		// if we have column, use the column type
		if (column != null) {
			columnType = column.getType();
		}

		colInfo.adColumnType = columnType; // default
		if (column != null) {
			colInfo.interpreter = manager.getColumnInterpreter(column.getId());
			// A value-limited column is forced to string type, so the interpreter's text is
			// written instead of the raw stored value. For example, a numeric column with limited
			// values ends up as left-aligned text.
			if (column.isValueLimited()) {
				colInfo.adColumnType = 2;
			}
		}

		HorizontalAlignment alignment;
		switch (colInfo.adColumnType) {
		case 0: // numeric
			alignment = HorizontalAlignment.RIGHT;
			colInfo.cellType = CellType.NUMERIC;
			break;
		case 1: // timestamp
			alignment = HorizontalAlignment.RIGHT;
			colInfo.cellType = CellType.STRING;
			break;
		case 2: // string
		case 3: // date
			alignment = HorizontalAlignment.LEFT;
			colInfo.cellType = CellType.STRING;
			break;
		default:
			alignment = HorizontalAlignment.RIGHT;
			colInfo.cellType = CellType.STRING;
			break;
		}

		// use the color from the columnlink
		String hexColorText = null;
		String hexColorBackground = null;

		// Colors come only from a JSONObject tag; optString returns an empty string when the key
		// is absent.
		if (columnLink != null && columnLink.getTag() != null) {
			if (columnLink.getTag() instanceof JSONObject) {
				hexColorText = ((JSONObject) columnLink.getTag()).optString("fc"); // text
				hexColorBackground = ((JSONObject) columnLink.getTag()).optString("bc"); // textbackground
			}
		}

		CellStyle headerStyle = cellStyleHelper.getCellStyle(alignment, true, false, hexColorText, hexColorBackground,
				null, false, null);

		String fmt = null;
		// A numeric format comes from the column's own DecimalFormat pattern if it has one,
		// otherwise from its scale; with neither, fmt stays null.
		if (colInfo.adColumnType == 0) {

			// if we could get a local format let's use it
			Format format = column != null ? column.getFormat() : null;
			if (format != null && format instanceof DecimalFormat) {
				fmt = ((DecimalFormat) format).toPattern();
			} else {

				if (column != null && column.getScale() > 0) {
					fmt = QueryUtils.getDecimalFormat(column.getScale()).toPattern();
				}
			}
		} else if (colInfo.adColumnType == 1) {
			// These are Excel format codes; "mm" after "hh" is read by Excel as minutes.
			fmt = "yyyy/mm/dd hh:mm:ss";
		} else if (colInfo.adColumnType == 3) {
			fmt = "yyyy/mm/dd";
		}

		CellStyle dataStyle = cellStyleHelper.getCellStyle(alignment, false, false, hexColorText, hexColorBackground,
				null, false, fmt);

		colInfo.headerStyle = headerStyle;
		colInfo.dataStyle = dataStyle;

		return colInfo;
	}

	/**
	 * define the column types. This is necessary for formatting
	 * cells correctly.
	 * 
	 * @param columnTypes
	 * @return this writer
	 */
	public ExcelWriter withColumnTypes(List<Integer> columnTypes) {
		// Each of the with-column methods replaces the whole column list rather than adding to it.
		columns = columnTypes.stream().map(colType -> createColumnInfo(colType, null, null))
				.collect(Collectors.toList());
		return this;
	}

	public ExcelWriter withColumns(List<Column> columnList) {
		columns = columnList.stream().map(col -> createColumnInfo(col.getType(), col, null))
				.collect(Collectors.toList());
		return this;
	}

	public ExcelWriter withColumnLinks(List<ColumnLink> columnLinks) {
		columns = columnLinks.stream().map(
				columnLink -> createColumnInfo(columnLink.getLastColumn().getType(), columnLink.getLastColumn(), columnLink))
				.collect(Collectors.toList());
		return this;
	}

	/**
	 * The value -1 means no height is set; writeHeader applies the height only when it is greater
	 * than zero.
	 */
	private short headerHeight = -1;

	public ExcelWriter withHeaderHeight(short height) {
		headerHeight = height;
		return this;
	}

	/**
	 * Turns a stored value into display text through the column's interpreter and locale; if there
	 * is no interpreter, or parsing fails, the raw value is returned unchanged.
	 */
	private String parseValue(String value, ColumnInfo columnInfo) {
		if (columnInfo.interpreter != null) {
			try {
				return columnInfo.interpreter.parseValue(value, locale);
			} catch (ColumnInterpretException e) { //NOSONAR
				// if it cannot be parsed, it does not really matter. we will
				// return the original value
			}
		}
		return value;
	}

	/**
	 * write the given values as a new row. it uses the headerstyle.
	 * 
	 * @param line
	 * @return this writer
	 */
	public ExcelWriter writeHeader(List<String> line) {
		Row row = sheet.createRow(rowIdx++);

		// set height if set

		if (headerHeight > 0) {
			row.setHeight(headerHeight);
		}

		for (int j = 0; j < line.size(); j++) {
			ColumnInfo columnInfo = columns.get(j);
			String cellValue = parseValue(line.get(j), columnInfo);
			// Null-like values become an empty string, so every header cell still gets its header
			// style.
			if (Validator.isNull(cellValue))
				cellValue = "";
			Cell cell = row.createCell(j, CellType.STRING);
			cell.setCellStyle(columnInfo.headerStyle);
			cell.setCellValue(cellValue);
		}
		return this;
	}

	/**
	 * enable or disable tracking of all columns for auto sizing
	 * 
	 * @param b
	 * @return this writer
	 */
	public ExcelWriter withAutoWidth(boolean b) {
		if(b) {
			((SXSSFSheet)sheet).trackAllColumnsForAutoSizing();
		} else {
			((SXSSFSheet)sheet).untrackAllColumnsForAutoSizing();
		}
		return this;
	}

	/**
	 * set all columns to the same width
	 * 
	 * @param chars
	 * @return this writer
	 */
	public ExcelWriter withColumnWidth(int chars) {
		for (int i = 0; i < columns.size(); i++) {
			// POI measures widths in 1/256 of a character, so withColumnWidth(20) sets 20 * 256 =
			// 5120 for each configured column.
			sheet.setColumnWidth(i, chars * 256);
		}
		return this;
	}

	public ExcelWriter freezeHeaders(int rows, int colums) {
		// createFreezePane takes the column split first and the row split second; freezeHeaders(1,
		// 0) keeps the top row in view.
		sheet.createFreezePane(colums, rows);
		return this;
	}

	public ExcelWriter withMetaHeader() {
		isMetaHeader = true;
		return this;
	}

	public ExcelWriter writeHeaders(List<List<String>> header) {
		header.stream().forEach(line -> writeHeader(line));
		return this;
	}

	public ExcelWriter writeData(String sql) {
		// Passes a null parameter array, meaning the SQL has no bind values.
		return writeData(sql, null);
	}

	public ExcelWriter writeData(String sql, Object... param) {
		// The connection is opened here and closed by try-with-resources after the query; the
		// three-argument overload leaves closing to its caller.
		try (Connection conn = QueryEngine.getInstance().getConnection()) {
			return writeData(sql, conn, param);
		} catch (Exception ex) {
			log.error("Fail to write data with sql and param: {}, {}", sql, param, ex);
			throw new NDSRuntimeException("Fail to write data:" + ex.getMessage(), ex);
		}
	}

	public ExcelWriter writeData(String sql, Connection conn, Object[] param) {
		dataLength = 0;
		ResultRowHandler handler = new ResultRowHandler();
		try {
			// Rows are handed to the handler as JSONArray values whose positions match the column
			// list.
			QueryEngine.getInstance().doQueryObjectResultSet(sql, param, conn, handler);
		} catch (Exception ex) {
			log.error("Fail to write data with sql and param: {}, {}", sql, param, ex);
			throw new NDSRuntimeException("Fail to write data:" + ex.getMessage(), ex);
		}
		return this;
	}

	private class ResultRowHandler implements ObjectResultHandler {

		@Override
		public void handleRow(JSONArray ja) throws Exception {
			Row row = sheet.createRow(rowIdx++);
			for (int j = 0; j < ja.length(); j++) {
				ColumnInfo columnInfo = columns.get(j);
				Cell cell;
				String value;
				switch (columnInfo.adColumnType) {
				case 0: // numeric
					// Missing or unparseable values read as 0.0, and any zero is written as a
					// blank styled cell, so true zeros also appear empty.
					double doubleValue = ja.optDouble(j, 0.0);
					if (doubleValue != 0) {
						cell = createDataCell(row, j);
						cell.setCellValue(doubleValue);
					} else {
						createDataCellBlank(row, j);
					}
					break;
				case 1: // timestamp
					cell = createDataCell(row, j);
					Object obj = ja.opt(j);
					if (obj instanceof java.util.Date) {
						cell.setCellValue((java.util.Date) obj);
					} else {
						// Values that are not Date objects are written as their string form.
						cell.setCellValue(obj == null ? null : obj.toString());
					}
					break;
				case 2: // string
					cell = createDataCell(row, j);
					value = parseValue(ja.optString(j, ""), columnInfo);
					cell.setCellValue(value);
					break;
				case 3: // date given as yyyymmdd number
					cell = createDataCell(row, j);
					value = ja.optString(j, "");
					// Only a non-empty value of exactly eight characters is converted from a date
					// number to a Date; anything else is kept as text.
					if (Validator.isNotNull(value) && value.trim().length() == 8) {
						java.util.Date date = QueryUtils.dateNumberToDate(Tools.getInt(value, 0));
						cell.setCellValue(date);
					} else {
						cell.setCellValue(value);
					}
					break;
				// Columns of unknown type get no cell at all in this row.
				default:
					break; // other types are not written
				}
			}
			dataLength++;
		}

		@Override
		public void init(ResultSetMetaData meta) {
			// When meta headers are on, the column types come from the JDBC types and the labels
			// become a header row. This replaces any columns configured earlier.
			if (!isMetaHeader) {
				return;
			}
			try {
				List<Integer> columnTypes = new ArrayList<>();
				List<String> header = new ArrayList<>();

				// JDBC metadata is 1-based, hence i + 1.
				for (int i = 0; i < meta.getColumnCount(); i++) {
					int columnType = ColumnImpl.toGrossType(SQLTypes.convertToSQLType(meta.getColumnType(i + 1)));
					columnTypes.add(columnType);
					header.add(meta.getColumnLabel(i + 1));
				}
				withColumnTypes(columnTypes).writeHeader(header);
			} catch (Exception e) {
				log.error("Fail to write header from meta", e);
				throw new NDSRuntimeException("Fail to write header from meta", e);
			}
		}

		@Override
		public boolean isObjectRow() {
			return false;
		}

		@Override
		public void handleRow(JSONObject jo) throws Exception {
			throw new IllegalArgumentException("Call json array handler");
		}
	}

	private Cell createDataCell(Row row, int col) {
		ColumnInfo columnInfo = columns.get(col);
		Cell cell = row.createCell(col, columnInfo.cellType);
		cell.setCellStyle(columnInfo.dataStyle);
		return cell;
	}

	/**
	 * The blank cell keeps the data style, so colors and alignment still show on empty numeric
	 * cells.
	 */
	private Cell createDataCellBlank(Row row, int col) {
		ColumnInfo columnInfo = columns.get(col);
		Cell cell = row.createCell(col, CellType.BLANK);
		cell.setCellStyle(columnInfo.dataStyle);
		return cell;
	}

	/**
	 * write the workbook to the given stream
	 * 
	 * @param stream
	 */
	public void saveTo(OutputStream stream) {
		try {
			workbook.write(stream);
			((SXSSFWorkbook) workbook).dispose();
		} catch (IOException e) {
			log.error("Fail to write to stream", e);
			throw new NDSRuntimeException("Fail to write outputstream", e);
		}
	}

	/**
	 * write to the filesystem
	 * 
	 * @param filePath relative or full path
	 */
	public void saveToFile(String filePath) {
		File f = new File(filePath);
		File folder = f.getParentFile();
		// Creates any missing parent directories; a bare file name has no parent and needs none.
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
			workbook.write(fileOutputStream);
			((SXSSFWorkbook) workbook).dispose();
		} catch (IOException e) {
			log.error("Fail to write to stream", e);
			throw new NDSRuntimeException("Fail to write outputstream", e);
		}
	}

	/**
	 * Counts data rows only, not header rows.
	 */
	public int getDataLength() {
		return dataLength;
	}
}
