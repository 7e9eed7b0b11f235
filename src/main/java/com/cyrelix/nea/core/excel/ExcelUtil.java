/*
 * Static helpers built on Apache POI that write query results or JSON rows into workbook sheets,
 * read cell text back, copy sheets with their styles and merged regions, and find a table's .xlsx
 * comment attachment. On the writing side, the createExcel overloads turn column labels and SQL
 * types into title objects with a "title" and a gross "type" code. They hand these, with the row
 * data, to addSheetData, which creates or reuses rows and cells and styles each cell by its type.
 * The parent directory is made before the file is written. getCellValue and isRowNull form the
 * reading side, and copySheet copies rows, then merged regions, then column widths.
 */
package com.cyrelix.nea.core.excel;

import com.cyrelix.nea.core.control.web.AttachmentManager;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.JSONResultSet;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.AttributeDetailSupportTableImpl;
import com.cyrelix.nea.core.schema.ClientManager;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.ColumnImpl;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.SQLTypes;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.Attachment;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUtil {
	
	private static final Logger logger = LoggerFactory.getLogger( ExcelUtil.class );
	
	/**
	 * Turns a list of rows into a list of columns, e.g. [[1,2],[3,4]] gives [[1,3],[2,4]]. The
	 * column count is taken from the first row, so an empty table fails on get(0), and a row
	 * shorter than the first fails on row.get(i).
	 */
	public static <T> List<List<T>> transpose(List<List<T>> table){
		List<List<T>> ret = new ArrayList<List<T>>(); 
		
		final int N = table.get(0).size();
		for(int i = 0 ; i < N; i++){
			List<T> col = new ArrayList<T>();
			for(List<T> row: table){
				col.add(row.get(i));
			}
			ret.add(col);
		}
		return ret;
	}
	
	/**
	 * Prefixes the table name only when the thread's schema differs from the default one, e.g.
	 * schema "s2" with table "ORDERS" gives "s2_ORDERS", while the default schema gives plain
	 * "ORDERS".
	 */
	public static String getTemplateFileName(Table table) {
		String localThreadSchema = Database.getInstance().getLocalThreadSchema();
		String name = "";
		if(!Database.getInstance().getDefaultSchema().equals(localThreadSchema)) {
			name =  localThreadSchema + "_";
		}
		name = name + table.getName();
		return name;
	}


	/**
	 * Creates the folder together with any missing parents and throws an unchecked exception only
	 * when mkdirs reports failure; an existing path is left untouched.
	 */
	public static void checkDir(String folder){
		File f = new File(folder);
		if(!f.exists()){
			if(!f.mkdirs()) {
				throw new NDSRuntimeException("无法创建目录" + folder);
			}
		}
	}
	/**
	 * Same rule as checkDir, applied to the directory that will hold the given file, so a later
	 * FileOutputStream on that path can open it.
	 */
	public static void checkParentDir(String file) throws Exception {
		File f = new File(file).getParentFile();
		if(!f.exists()){
			if(!f.mkdirs()) {
				throw new NDSRuntimeException("无法创建目录" + f.getAbsolutePath());
			}
		}
	}
	/**
	 * Fills the first sheet of a template workbook without writing a title row, starting at row 1,
	 * so row 0 of the template stays as the template has it. The input stream is closed once
	 * WorkbookFactory has read it.
	 */
	public static void createExcel(String file, JSONResultSet jrs, String templateFile) throws Exception {
		JSONArray titles = new JSONArray();
		for (int i = 0; i < jrs.getColumnLabels().length; i++) {
			JSONObject jo = new JSONObject();
			jo.put("title", jrs.getColumnLabels()[i]);

			int javaSQLtype = jrs.getColumnTypes()[i];
			// The JDBC type is first mapped to the internal SQL type and then to a gross type;
			// addSheetData reads 0 as number, 1 as Date object, 2 as string and 3 as a yyyyMMdd
			// integer date.
			int columnType = ColumnImpl.toGrossType(SQLTypes.convertToSQLType(javaSQLtype));

			jo.put("type", columnType);
			titles.put(jo);
		}
		InputStream inp = new FileInputStream(templateFile);
		Workbook wb = WorkbookFactory.create(inp);
		inp.close();
		
		Sheet sheet = wb.getSheetAt(0);
		// isSheetNew is false, so existing template rows and cells are reused and are created only
		// where missing.
		addSheetData(sheet,false, titles, jrs.getData(), 1, 0, false, null);
		checkParentDir(file);
		FileOutputStream fileOut = new FileOutputStream(file);
		wb.write(fileOut);
		fileOut.close();
		wb.close();
		wb = null;
	}
	
	/**
	 * @Description: judge the table is matrix table
	 * <pre>
	 * 1.define the matrix table: the table supports attribute details, has columns whose name contains QTY and has a M_PRODUCT_ID column
	 * </pre>
	 * @param table
	 * @return
	 * @throws NDSException
	 */
	public static boolean isSizeTable(Table table) throws NDSException {
		if (table == null) {
			throw new NDSException("can not found table");
		}
		ArrayList<Column> columns = table.getAllColumns();
		boolean containsQtyColumn = false;
		boolean containsPdtColumn = false;
		Column column = null;
		int size = columns.size();
		for (int i=0; i<size; i++) {
			column = columns.get(i);
			String columnName = column.getName();
			// contains is a case-sensitive substring test, so "QTY_OUT" and "SUMQTY" both count
			// and "qty" does not; the loop scans every column without stopping early.
			if (columnName.contains("QTY")) {
				containsQtyColumn = true;
			}else if (columnName.equals("M_PRODUCT_ID") ) {
				containsPdtColumn = true;
			}
		}
		
		boolean flag = table instanceof AttributeDetailSupportTableImpl && 
				containsQtyColumn &&
				containsPdtColumn;
		
		return flag;
	}
	
	/**
	 * Treats a missing row, a row with no cells (getFirstCellNum of -1), or a row whose cells all
	 * read back through getCellValue as values Validator.isNotNull rejects as empty. Scanning
	 * starts at index 0, and absent cells give null.
	 */
	public static boolean isRowNull(Row row) {
		if (row == null) {
			return true;
		}
		if (row.getFirstCellNum() == -1) {
			 return true;
		 }
		boolean isRowNull = true;
		String cellValue = null;
		Cell cell = null;
		for (int i = 0; i < row.getLastCellNum(); i++) {
			cell = row.getCell(i);
			cellValue = getCellValue( cell );
			if ( Validator.isNotNull( cellValue ) ) {
				isRowNull = false;
				break;
			}
		}
		return isRowNull;
	}
	
	/**
	 * Returns null for a null cell and for the BLANK and BOOLEAN types, which reach the empty
	 * default. Date-formatted numbers become yyyy/MM/dd, and other numbers keep at most two
	 * decimals, e.g. 3.14159 gives "3.14" and 2.0 gives "2".
	 */
	public static String getCellValue(Cell cell) {		
		String cellValue = null;
		
		if ( cell == null )  return cellValue;
		CellType cellType = cell.getCellType();
		
		switch (cellType) {
	 			case NUMERIC:	 				
	 				if ( DateUtil.isCellDateFormatted(cell)) {
 					   double d = cell.getNumericCellValue();
 					   Date date = DateUtil.getJavaDate(d);
 					   SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
 					   cellValue = format.format(date);
 				   } else {
 					    DecimalFormat df = new DecimalFormat("#.##");
 					    cellValue = df.format(cell.getNumericCellValue());
 			   	   } 
	 				break;
	 			case STRING:	 				
 				   cellValue = cell.getStringCellValue();
	 			   break;
	 			// Tries the cached string result, then the numeric one, then maps the error code
	 			// to its text. If all of these fail it gives "#VALUE!". Each path ends in a break,
	 			// so control never falls through into the ERROR case.
	 			case FORMULA:
	 				try {
	 					cellValue = cell.getStringCellValue();
	 					break;
	 				} catch ( IllegalStateException e) {
	 					try {
	 						DecimalFormat df = new DecimalFormat("#.##");
						    cellValue = df.format(cell.getNumericCellValue());
		 					break;
	 					}
	 					catch ( IllegalStateException ex) {
		 					try {
		 						FormulaError fe = FormulaError.forInt(cell.getErrorCellValue());
		 						cellValue = fe.getString();
			 					break;
		 					} catch ( Throwable tx ) {
		 						cellValue = "#VALUE!";
			 					break;
		 					}
	 					}
	 				}
	 			// Unlike the formula branch, a plain error cell yields its numeric error code as
	 			// text, not its display string.
	 			case ERROR:
	 				logger.debug("excel发现单元格错误格式,"+ "表格行数:"+(cell.getRowIndex()+1)
	 						+"表格列数:"+(cell.getColumnIndex()+1) );
	 				cellValue = String.valueOf(cell.getErrorCellValue());
	 				break;
	 			default: 
		}
		return cellValue;
	}
	
	/**
	 * Resolves the id through TableManager and throws NDSException naming the id when no table is
	 * found.
	 */
	public static boolean isSizeTable(int tableId) throws NDSException {
		Table table = TableManager.getInstance().getTable(tableId);
		if (table == null) {
			throw new NDSException("can not found table, tableid:" + tableId);
		}
		return isSizeTable(table);
	}
	
	/**
	 * Builds a fresh XLSX or XLS workbook, chosen by ConfigValues.EXCEL_DEFAULT_XLSX, with the
	 * title row at row 0 and data directly beneath it.
	 */
	public static void createExcel(String file, JSONResultSet jrs) throws Exception {
		JSONArray titles = new JSONArray();
		for (int i = 0; i < jrs.getColumnLabels().length; i++) {
			JSONObject jo = new JSONObject();
			jo.put("title", jrs.getColumnLabels()[i]);

			int javaSQLtype = jrs.getColumnTypes()[i];
			int columnType = ColumnImpl.toGrossType(SQLTypes.convertToSQLType(javaSQLtype));

			jo.put("type", columnType);
			titles.put(jo);
		}
		
		Workbook wb = ConfigValues.EXCEL_DEFAULT_XLSX ? new XSSFWorkbook() : new HSSFWorkbook(); //创建Excel
		Sheet sheet = wb.createSheet("Sheet1");
		addSheetData(sheet,true, titles, jrs.getData(), 0, 0, true, null); //添加Excel数据

		checkParentDir(file);
		FileOutputStream fileOut = new FileOutputStream(file);
		wb.write(fileOut);
		fileOut.close();
		wb = null;
	}
	/**
	 * Writes one sheet per title array, named Sheet1, Sheet2 and so on. jaData is indexed in step
	 * with jaTitles, so it needs at least as many entries.
	 */
	public static void createExcel(String file, JSONArray[] jaTitles, JSONArray[] jaData) throws Exception {
		Workbook wb = ConfigValues.EXCEL_DEFAULT_XLSX ? new XSSFWorkbook() : new HSSFWorkbook(); //创建Excel
		for ( int sht = 0; sht < jaTitles.length; sht++) { 
			Sheet sheet = wb.createSheet("Sheet" + (sht+1));
			addSheetData(sheet,true, jaTitles[sht], jaData[sht], 0, 0, true, null); //添加Excel数据
		}
		checkParentDir(file);
		FileOutputStream fileOut = new FileOutputStream(file);
		wb.write(fileOut);
		fileOut.close();
		wb = null;
	}

	/**
	 * Same as the full overload, with column auto-sizing turned on.
	 */
	public static void addSheetData(Sheet sheet,boolean isSheetNew, JSONArray titles, JSONArray ja, int startRow, int startColumn,
			boolean withTitleRow, IndexedColors backgroundColor) throws Exception {
		addSheetData( sheet,isSheetNew, titles, ja, startRow, startColumn, withTitleRow,  backgroundColor, true);
	}
	public static void addSheetData(Sheet sheet,boolean isSheetNew, JSONArray titles, JSONArray ja, int startRow, int startColumn,
			boolean withTitleRow, IndexedColors backgroundColor, boolean autoResizeColumns) throws Exception {
		Workbook wb = sheet.getWorkbook( );
		getDefaultStyle( wb, false, HorizontalAlignment.CENTER.getCode(), backgroundColor );
		CellStyle strStyle =  getDefaultStyle( wb, false, HorizontalAlignment.LEFT.getCode(), backgroundColor );
		CellStyle numStyle = getDefaultStyle( wb, false, HorizontalAlignment.RIGHT.getCode(), backgroundColor );
		CellStyle dateStyle = getDefaultDateStyle( wb,false, HorizontalAlignment.RIGHT.getCode(), backgroundColor );
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

		// The row counter starts at startRow and moves past the title row when one is written, so
		// the first data row sits directly beneath the titles.
		int row = startRow;
		if (withTitleRow) {
			Row excel_row;
			
			if ( isSheetNew )  {
				excel_row = sheet.createRow(row); //excel行对象
			}
			else
			{
				excel_row = sheet.getRow(row);
				if ( excel_row == null ) {
					excel_row = sheet.createRow(row);
				}
			}
			for (int i = 0; i < titles.length(); i++) {
				Cell cell;

				if ( isSheetNew ) {
					cell = excel_row.createCell(i+startColumn);
				}
				else
				{
					cell = excel_row.getCell(i+startColumn);
					if ( cell == null ) {
						cell = excel_row.createCell(i+startColumn);
					}
				}
				cell.setCellType( CellType.STRING); //文本的样式，应首先设置。
				// Title cells get a bold, dark blue, centred font with no background colour, and a
				// new style is created for each title cell.
				cell.setCellStyle( getDefaultStyle( wb, true, HorizontalAlignment.CENTER.getCode() ) );
				cell.setCellValue(titles.getJSONObject(i).getString("title"));
			}
			// Freezes the sheet's first row, whatever startRow is.
			sheet.createFreezePane(0, 1);
			row++;
		}
		Row excel_row;

		for (int ri = 0; ri < ja.length(); ri++) {
			JSONArray jaRow = ja.getJSONArray( ri );
			
			if ( isSheetNew )  {
				excel_row = sheet.createRow(row); //excel行对象
			}
			else
			{
				excel_row = sheet.getRow(row);
				if ( excel_row == null ) {
					excel_row = sheet.createRow(row);
				}
			}
			// The column count comes from titles; values are read from each data row at the same
			// index, and missing entries fall back to the opt defaults below.
			for (int i = 0; i < titles.length(); i++) {
				Cell cell;
				if ( isSheetNew ) {
					cell = excel_row.createCell(i+startColumn);
				}
				else
				{
					cell = excel_row.getCell(i+startColumn);
					if ( cell == null ) {
						cell = excel_row.createCell(i+startColumn);
					}
				}
				int colType = titles.getJSONObject(i).getInt("type");
				switch( colType ) {
				case 0: // 数字
					// A value that cannot be read as a number is written as 0.0, not left blank.
					double d = jaRow.optDouble(i, 0.0);
					cell.setCellValue( d);
					cell.setCellStyle( numStyle);
					break;
				case 1: // 日期对象
					// Only java.util.Date values are written; anything else leaves the cell styled
					// as a date but without a value.
					Object obj = jaRow.opt(i);
					cell.setCellStyle( dateStyle);
					if ( obj instanceof Date ) {
						cell.setCellValue( (Date) obj);
					}
					break;
				case 2: // 字符串
					String s = jaRow.optString(i, "");
					if (Validator.isNull(s))
						s = ""; // 防止excel打印null字符串
					cell.setCellType( CellType.STRING);
					cell.setCellStyle( strStyle );
					cell.setCellValue(s);
					break;
				case 3: // yyyyMMdd 格式的整数日期
					// A missing or unreadable value yields -1, which leaves the cell without a
					// value. Otherwise the integer's digits are parsed with the yyyyMMdd pattern
					// into a Date.
					int dn = jaRow.optInt(i, -1);
					cell.setCellStyle( dateStyle);
					if ( dn != -1 ) {
						cell.setCellValue( fmt.parse(String.valueOf(dn)));
					}
					break;
				// Unknown type codes leave the cell untouched. The logged row is the 0-based sheet
				// row, and the column is 1-based and relative to startColumn.
				default:
					logger.debug("Find at cell(" + row + "," + (i+1)+")" + " type is invalid" );
				}
			}
			row++;
		}
		
		// Only streaming sheets are auto-sized, after tracking is enabled for every column, which
		// they need before autoSizeColumn. The workbooks built in this class are XSSF or HSSF, so
		// their sheets keep default widths.
		if ( autoResizeColumns && sheet instanceof SXSSFSheet ) {
			((SXSSFSheet) sheet).trackAllColumnsForAutoSizing( );  
			for ( int k = 0; k < titles.length(); k++ ) {
				sheet.autoSizeColumn( k+startColumn );
			}
		}
	}	

	/**
	 * Convenience form with no background colour.
	 */
	public static CellStyle getDefaultStyle( Workbook wb, boolean isBold, short alignment) {
		return getDefaultStyle( wb, isBold, alignment, null );
	}
	
		
	/**
	 * Adds the yyyy/MM/dd display format, through the workbook's data format table, to a default
	 * style.
	 */
	public static CellStyle getDefaultDateStyle(Workbook wb, boolean isBold, short alignment, IndexedColors backgroundColor) {
		CellStyle style = getDefaultStyle(wb, isBold,alignment, null);
		CreationHelper createHelper = wb.getCreationHelper();
		style.setDataFormat( createHelper.createDataFormat().getFormat("yyyy/MM/dd"));
		
		return style;
	}
	
	/**
	 * Each call adds a new font and a new cell style to the workbook: 10-point SimSun, bold dark
	 * blue when isBold is set. The int alignment code is turned back into a HorizontalAlignment by
	 * forInt.
	 */
	public static CellStyle getDefaultStyle(Workbook wb, boolean isBold, int aligment, IndexedColors backgroundColor ) {
		
		Font font = wb.createFont();
		font.setFontHeightInPoints((short) 10);
		font.setFontName("宋体");
		if (isBold) {
			font.setColor(IndexedColors.DARK_BLUE.getIndex() );
			font.setBold(true);
		}

		CellStyle style = wb.createCellStyle();
		style.setFont(font);
		HorizontalAlignment alig = HorizontalAlignment.forInt(aligment); 
		style.setAlignment(alig) ;
		if ( backgroundColor != null ) 
			style.setFillBackgroundColor( backgroundColor.getIndex() );
		return style;
	}
	
	/**
	 * Runs the query only to read its result metadata, and returns title/type objects in the same
	 * shape the createExcel overloads build, so they can be passed straight to addSheetData.
	 */
	public static JSONArray getSQLMetaNames(String preparedSQL, Object[] params, Connection conn)
			throws Exception {
		JSONArray data = new JSONArray();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			System.currentTimeMillis();
			stmt = QueryUtils.createStatement(preparedSQL, params, conn);
			rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			int colCount = meta.getColumnCount();

			for (int i = 0; i < colCount; i++) {
				JSONObject jo = new JSONObject();
				String title = meta.getColumnLabel(i + 1);
				int javaSQLtype = meta.getColumnType(i + 1);
				int columnType = ColumnImpl.toGrossType(SQLTypes.convertToSQLType(javaSQLtype));
				jo.put("title", title);
				jo.put("type", columnType);
				data.put(jo);
			}

		} finally {
			// Each close sits in its own try, so a close failure, or a null left by an earlier
			// exception, does not hide the original error.
			try {
				stmt.close();
			} catch (Exception ex) {
			}
			;
			try {
				rs.close();
			} catch (Exception ex) {
			}
			;
			
		}
		return data;
	}
	
	
    /**
     * Copies each present row to the same index and skips gaps. It tracks the largest
     * getLastCellNum, which is one past the last cell index, to set column widths for that many
     * columns. Merged regions are copied after all the rows.
     */
    public static void copySheet(Sheet srcSheet, Sheet desSheet) throws Exception {
         if ( srcSheet == null || desSheet == null ) { 
            return ;
        }
         
        //遍历所有行 
        Row srcRow = null;
        Row desRow = null;
        int maxColumnCount = 0;

        for ( int i = 0 ;  i <=  srcSheet.getLastRowNum( ) ;  i++ ) { 
            srcRow = srcSheet.getRow( i );

            if ( srcRow != null  ) {
                 if (maxColumnCount < srcRow.getLastCellNum( ) ) {
                    maxColumnCount  = srcRow.getLastCellNum( );
                }
                desRow = desSheet.createRow( i );
                copyRow( srcRow, desRow );
            } 
        }

        copyMergeCell( srcSheet, desSheet);
        //设置列宽 
        for ( int i = 0 ;  i < maxColumnCount;  i++ ) {
            desSheet.setColumnWidth( i, srcSheet.getColumnWidth( i));
        } 
    }

    /**
     * Region addresses are copied unchanged, so they only line up because copySheet keeps every
     * row and column at its original index.
     */
    public static void copyMergeCell(Sheet srcSheet, Sheet desSheet) throws Exception {
    	if ( srcSheet == null || desSheet == null ) { 
            return ;
        }

        CellRangeAddress srcCellRangeAddress =  null;
        CellRangeAddress desCellRangeAddress =  null ;

        for ( int i =  0; i < srcSheet.getNumMergedRegions( );  i++ ) { 
            srcCellRangeAddress = srcSheet.getMergedRegion( i );
            desCellRangeAddress = srcCellRangeAddress.copy( );
            desSheet.addMergedRegion( desCellRangeAddress );
        } 
    }
    
    /**
     * Copies the row height, then every present cell at the same index. getLastCellNum is one past
     * the last cell, so the final pass finds null and skips it; a row with no cells gives -1 and
     * skips the loop.
     */
    public static void copyRow(Row srcRow, Row desRow) throws Exception {
        if ( srcRow == null || desRow == null ) {
            return ;
        } 

        Cell srcCell = null ;
        Cell desCell = null ;
        desRow.setHeightInPoints(  srcRow.getHeightInPoints( ) );

        for (int i = 0; i <=  srcRow.getLastCellNum( ) ;  i++ ) { 
            srcCell = srcRow.getCell( i);
            if ( srcCell == null ) { 
                continue ;
            }

            desCell = desRow.createCell( i ); 
            copyCell( srcCell, desCell);
        } 
    }
    
    /**
     * Copies the style before the value. For formulas only the formula text is copied, not its
     * cached result, and date-formatted numbers pass through as Date values.
     */
    private static void copyCell(Cell srcCell,  Cell desCell) {
        if ( srcCell == null || desCell == null ) {
            return ;
        } 

        copyCellStyle( srcCell, desCell);
        CellType cellType = srcCell.getCellType() ;
        switch (cellType) {
	        case BLANK:
	        	 desCell.setCellType( CellType.BLANK);
	             break; 
            case NUMERIC:
                desCell.setCellType( CellType.NUMERIC);
                if (DateUtil.isCellDateFormatted( srcCell )) {
                    desCell.setCellValue( srcCell.getDateCellValue( ) );
                } else {
                    desCell.setCellValue( srcCell.getNumericCellValue( ) );
                }
                break; 
            case STRING:
                desCell.setCellType( CellType.STRING);
                desCell.setCellValue( srcCell.getStringCellValue( ) );
                break; 
            case FORMULA:
                desCell.setCellFormula( srcCell.getCellFormula( ) );
                break; 
            case ERROR:
                desCell.setCellType( CellType.ERROR);
                desCell.setCellErrorValue( srcCell.getErrorCellValue( ) );
                break;
            case BOOLEAN:
                 desCell.setCellType( CellType.BOOLEAN);
                 desCell.setCellValue( srcCell.getBooleanCellValue( ) );
                 break;
            default :
                break;
        } 
    }

    /**
     * Creates a fresh style in the destination cell's own workbook, so this also works when
     * copying between workbooks. Each call adds one style there. Borders and border colours are
     * set again after cloneStyleFrom.
     */
    public static void copyCellStyle(Cell srcCell, Cell desCell) {
        if ( srcCell == null || desCell == null ) {
            return;
        }
        CellStyle srcCellStyle = srcCell.getCellStyle( );
        CellStyle desCellStyle = desCell.getRow().getSheet().getWorkbook( ).createCellStyle();
        desCellStyle.cloneStyleFrom( srcCellStyle);

        desCellStyle.setBorderBottom( srcCellStyle.getBorderBottom( ) );
        desCellStyle.setBorderLeft( srcCellStyle.getBorderLeft( )  );
        desCellStyle.setBorderRight( srcCellStyle.getBorderRight( ) );
        desCellStyle.setBorderTop( srcCellStyle.getBorderTop( ) );

        desCellStyle.setBottomBorderColor( srcCellStyle.getBottomBorderColor( ) );
        desCellStyle.setLeftBorderColor( srcCellStyle.getLeftBorderColor( )  );
        desCellStyle.setRightBorderColor( srcCellStyle.getRightBorderColor( )  );
        desCellStyle.setTopBorderColor( srcCellStyle.getTopBorderColor( ) );
        desCell.setCellStyle( desCellStyle);
    }
    
 	// 从ad_table.template_url对应的附件中获取批注文件(.xlsx)，没有则返回null
 	public static File getCommentFile(Table templateTable) throws Exception {
 		if( templateTable == null) 
 			throw new Exception("templateTable is null");
 		
 	 
 		// 批注文件流输入
 		Table table = TableManager.getInstance().getTable("ad_table");
 		Column column = table.getColumn("template_url");
 		// Looks up the table's own row by its real name and uses only the first match; no match
 		// raises an exception rather than returning null.
 		String sql = "select id, template_url from ad_table where name = ?";
 		JSONArray result = QueryEngine.getInstance().doQueryObjectArray(sql, new Object[] {templateTable.getRealTableName()});
 		if(result == null || result.length() == 0) throw new Exception("ad_table does not include the table :" + templateTable.getRealTableName());
 		JSONObject param = result.getJSONObject(0);
 		String template = param.getString("template_url");
 		int objectId = param.getInt("id");
 		AttachmentManager attachmentManager = (AttachmentManager) WebUtils.getServletContextManager().getActor("nea.web.AttachmentManager");
 		Attachment attachment = null;
 		UserWebImpl user = null;
 		File file = null;
 		// Only template URLs with one of these two attachment prefixes are resolved; any other
 		// value leaves file null, so the method returns null.
 		if (Validator.isNotNull(template) && (template.startsWith("/servlets/binserv/Attach?") || template.startsWith("/Attach/"))) {
 			// A positive "t" parameter names the attachment's time folder. user stays null here,
 			// so both getTimeFolderParent and getSchemaPath receive null.
 			String t = AttachmentManager.findParamValue(template, "t");
 			if ( Validator.isNotNull(t)) {
 				long time = Tools.getLong(t, -1l);
 				if (time > 0) {
 					String attachParent = attachmentManager.getTimeFolderParent(user, table, column, time);
 					String attachDir = String.valueOf( time );

 					attachment = attachmentManager.getAttachmentInfo(attachParent, attachDir, -1);
 				}
 			}
 			if (attachment == null) {
 				// When no time folder was found, the attachment path is built from the default
 				// client's domain, the schema path, the table and column names, and the row id.
 				attachment = new Attachment(ClientManager.getInstance().getDefaultClient().getDomain() + "/" + AttachmentManager.getSchemaPath(user == null ? null : user.getDataSource()) +table.getRealTableName() + "/" + column.getName(), "" + objectId);
 			}

 			file = attachmentManager.getAttachmentFile(attachment);
 		}
 		if ( file == null || !file.exists() ) return null;
 		
 		// 检查批注文件
 		if(file != null && !file.getName().endsWith(".xlsx")) {
 			logger.warn("table : " + table.getRealTableName() + "comment file is not end with .xlsx");
 			return null;
 		}
 		return file;
 	}
 	
}
