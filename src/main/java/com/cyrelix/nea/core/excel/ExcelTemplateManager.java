package com.cyrelix.nea.core.excel;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel import templates of tables, written into the download folder given to init (the folder
 * under WEB_ROOT/download that GetTableTemplate's url points at).
 * <p>
 * The template holds the columns a record is created with (mask position
 * {@link Column#MASK_CREATE_EDIT}), titled by their description in the user's language; a
 * reference column is titled "&lt;description&gt;.&lt;description of the referenced table's alternate
 * key&gt;" and filled with that key, the form the imports (ImportTableTemplate, the import format of
 * the exports) read.
 */
public class ExcelTemplateManager {
	private static final Logger logger = LoggerFactory.getLogger(ExcelTemplateManager.class);

	/**
	 * the size groups, widest first (as ExportExcelForHorizontalRow lays out its header)
	 */
	private static final String SIZE_GROUP_SQL = "select listagg(av.value, ',') within group(order by to_number(av.martixcol), av.value) sizes from m_attributevalue av, m_attribute ma where av.m_attribute_id = ma.id and av.clrsize = 2 group by av.m_attribute_id order by length(sizes) desc";

	private String downloadPath;

	public ExcelTemplateManager() {
	}

	/**
	 * @param downloadPath folder the templates are written to, created when missing
	 */
	public void init(String downloadPath) {
		this.downloadPath = downloadPath;
		ExcelUtil.checkDir(downloadPath);
	}

	/**
	 * The import template of the table: the file named by the table's prop "imptplfile" when it is
	 * in the download folder, else &lt;ExcelUtil.getTemplateFileName(table)&gt;.xlsx written anew with
	 * one title row.
	 * 
	 * @param objectId a record of the table's parent table the rows will belong to, -1 for none:
	 *          the columns referring to the parent table are then left out, their value is fixed
	 * @return full path of the template file
	 */
	public String getTemplate(int tableId, int objectId, UserWebImpl user) throws Exception {
		Table table = getTable(tableId);
		// A template file set here wins over the generated one, but only if the file exists in the
		// download folder. Otherwise it is logged and a template is generated.
		String impTemplateFile = (String) table.getJSONProp("imptplfile");
		if (Validator.isNotNull(impTemplateFile)) {
			File file = new File(downloadPath, impTemplateFile);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
			logger.warn("Not find {} though props imptplfile of table {} set this", file.getAbsolutePath(), table.getName());
		}

		Locale locale = user.getLocale();
		ArrayList<Column> columns = table.getColumns(new int[] { Column.MASK_CREATE_EDIT }, false, Integer.MAX_VALUE);
		Table parent = table.getParentTable();
		List<Column> cols = new ArrayList<Column>();
		for (Column col : columns) {
			// The parent reference is left out only when a parent record is given, because that
			// record fixes its value. With objectId -1 the column stays in.
			if (objectId != -1 && parent != null && col.getReferenceTable() != null
					&& col.getReferenceTable().getId() == parent.getId()) {
				continue;
			}
			cols.add(col);
		}
		if (cols.isEmpty()) {
			throw new NDSException(table.getDescription(locale) + ": no column to import");
		}

		Workbook wb = new XSSFWorkbook();
		try {
			Sheet sheet = wb.createSheet(getSheetName(table, locale));
			CellStyle titleStyle = createTitleStyle(wb);
			CellStyle textStyle = wb.createCellStyle();
			// "@" is Excel's text format.
			textStyle.setDataFormat(wb.createDataFormat().getFormat("@"));

			Row row = sheet.createRow(0);
			for (int i = 0; i < cols.size(); i++) {
				Column col = cols.get(i);
				String title = getTitle(col, locale);
				Cell cell = row.createCell(i);
				cell.setCellValue(title);
				cell.setCellStyle(titleStyle);
				setWidth(sheet, i, title);
				// text columns keep what is typed (e.g. codes like 001) as text
				Column valueCol = (col.getReferenceTable() != null && col.getReferenceTable().getAlternateKey() != null)
						? col.getReferenceTable().getAlternateKey() : col;
				// Value-limited columns (chosen from a list) keep the general format.
				if (valueCol.getType() == Column.STRING && !valueCol.isValueLimited()) {
					sheet.setDefaultColumnStyle(i, textStyle);
				}
			}
			// Freezes the title row so it stays visible while scrolling.
			sheet.createFreezePane(0, 1);
			return write(wb, ExcelUtil.getTemplateFileName(table) + ".xlsx");
		} finally {
			// Closed on every path, including when writing the file fails.
			wb.close();
		}
	}

	/**
	 * The template of a size table (ExcelUtil.isSizeTable) with the sizes laid out horizontally, as
	 * ImportExcelForHorizontalRow reads it: one header row per size group (the widest first) under
	 * which each size spans the columns displayed after M_ATTRIBUTESETINSTANCE_ID, then one row of
	 * those columns' titles under every size; the other columns' titles span all header rows. Data
	 * starts on the row after. Written to &lt;ExcelUtil.getTemplateFileName(table)&gt;_size.xlsx.
	 * <p>
	 * A table that is not a size table has no such template: its import template is returned.
	 * 
	 * @return full path of the template file
	 */
	public String getSizeTemplate(int tableId, int objectId, UserWebImpl user) throws Exception {
		Table table = getTable(tableId);
		// Keeps a caller that always asks for the size template working on any table.
		if (!ExcelUtil.isSizeTable(table)) {
			return getTemplate(tableId, objectId, user);
		}
		Locale locale = user.getLocale();
		ArrayList<Column> cols = table.getColumns(new int[] { Column.MASK_CREATE_EDIT }, false, Integer.MAX_VALUE);

		int asiIndex = -1;
		int asiOrder = 0;
		for (int i = 0; i < cols.size(); i++) {
			// If the name occurs twice, the last occurrence wins.
			if (cols.get(i).getName().equals("M_ATTRIBUTESETINSTANCE_ID")) {
				asiIndex = i;
				asiOrder = cols.get(i).getDisplayOrder();
			}
		}
		if (asiIndex == -1) {
			throw new NDSException("没有配置M_ATTRIBUTESETINSTANCE_ID");
		}
		List<Integer> levelIndex = new ArrayList<Integer>();
		for (int i = 0; i < cols.size(); i++) {
			// Columns displayed after M_ATTRIBUTESETINSTANCE_ID are the ones repeated under every
			// size. All others are common columns.
			if (cols.get(i).getDisplayOrder() > asiOrder && i != asiIndex) {
				levelIndex.add(i);
			}
		}
		if (levelIndex.isEmpty()) {
			throw new NDSException("M_ATTRIBUTESETINSTANCE_ID后面没有配置字段");
		}
		JSONArray sizeGroups = QueryEngine.getInstance().doQueryObjectArray(SIZE_GROUP_SQL, null);
		if (sizeGroups.length() == 0) {
			throw new NDSException("无法找到商品尺码信息!");
		}
		int groupCount = sizeGroups.length();
		int levels = levelIndex.size();
		// the size block starts after the common columns
		int sizeStart = cols.size() - 1 - levels;

		Workbook wb = new XSSFWorkbook();
		try {
			Sheet sheet = wb.createSheet(getSheetName(table, locale));
			CellStyle titleStyle = createTitleStyle(wb);
			// Row groupCount holds the level titles. Rows 0 to groupCount-1 hold one size group
			// each.
			for (int r = 0; r <= groupCount; r++) {
				sheet.createRow(r);
			}

			int j = 0;
			for (int i = 0; i < cols.size(); i++) {
				if (i == asiIndex || levelIndex.contains(i)) {
					continue;
				}
				String title = getTitle(cols.get(i), locale);
				Cell cell = sheet.getRow(0).createCell(j);
				cell.setCellValue(title);
				cell.setCellStyle(titleStyle);
				setWidth(sheet, j, title);
				// A common title spans every header row, from 0 to groupCount.
				sheet.addMergedRegion(new CellRangeAddress(0, groupCount, j, j));
				j++;
			}

			int maxSizes = 0;
			for (int g = 0; g < groupCount; g++) {
				String[] sizes = sizeGroups.getJSONObject(g).getString("sizes").split(",");
				maxSizes = Math.max(maxSizes, sizes.length);
				Row row = sheet.getRow(g);
				for (int s = 0; s < sizes.length; s++) {
					// Each size owns "levels" adjacent columns. With levels 3, size 2 covers
					// columns sizeStart+6 to sizeStart+8.
					int first = sizeStart + levels * s;
					Cell cell = row.createCell(first);
					cell.setCellValue(sizes[s]);
					cell.setCellStyle(titleStyle);
					// A region of a single cell is not merged.
					if (levels > 1) {
						sheet.addMergedRegion(new CellRangeAddress(g, g, first, first + levels - 1));
					}
				}
			}

			Row levelRow = sheet.getRow(groupCount);
			// The level titles are repeated for as many sizes as the widest group has, so shorter
			// groups share the same columns.
			for (int s = 0; s < maxSizes; s++) {
				for (int l = 0; l < levels; l++) {
					String title = getTitle(cols.get(levelIndex.get(l)), locale);
					int c = sizeStart + s * levels + l;
					Cell cell = levelRow.createCell(c);
					cell.setCellValue(title);
					cell.setCellStyle(titleStyle);
					setWidth(sheet, c, title);
				}
			}
			// Freezes every header row, size rows and level row together.
			sheet.createFreezePane(0, groupCount + 1);
			return write(wb, ExcelUtil.getTemplateFileName(table) + "_size.xlsx");
		} finally {
			wb.close();
		}
	}

	private Table getTable(int tableId) throws NDSException {
		Table table = TableManager.getInstance().getTable(tableId);
		if (table == null) {
			throw new NDSException("can not found table, tableid:" + tableId);
		}
		return table;
	}

	private static String getSheetName(Table table, Locale locale) {
		String desc = table.getDescription(locale);
		// The table name is used when there is no description. createSafeSheetName replaces the
		// characters Excel forbids and cuts the name to 31 characters.
		return WorkbookUtil.createSafeSheetName(Validator.isNull(desc) ? table.getName() : desc);
	}

	/**
	 * the title of the column in a template: its description, for a reference column followed by
	 * "." and the description of the referenced table's alternate key
	 */
	static String getTitle(Column col, Locale locale) {
		Table ref = col.getReferenceTable();
		if (ref != null && ref.getAlternateKey() != null) {
			return col.getDescription(locale) + "." + ref.getAlternateKey().getDescription(locale);
		}
		return col.getDescription(locale);
	}

	private static CellStyle createTitleStyle(Workbook wb) {
		Font font = wb.createFont();
		font.setBold(true);
		CellStyle style = wb.createCellStyle();
		style.setFont(font);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		DataFormat format = wb.createDataFormat();
		style.setDataFormat(format.getFormat("@"));
		return style;
	}

	/**
	 * widens the column to show the title (POI widths are in 1/256 of a character)
	 */
	private static void setWidth(Sheet sheet, int column, String title) {
		// The width is the title's byte count plus 2 characters, at least 10 and at most 255
		// characters. For example, a 5-byte title gives max(10, 7) = 10, which is 2560. A wider
		// width already set is kept.
		int width = Math.min(255 * 256, Math.max(10, (title == null ? 0 : title.getBytes().length) + 2) * 256);
		if (sheet.getColumnWidth(column) < width) {
			sheet.setColumnWidth(column, width);
		}
	}

	private String write(Workbook wb, String fileName) throws Exception {
		File file = new File(downloadPath, fileName);
		// An existing file of the same name is overwritten.
		try (OutputStream os = new FileOutputStream(file)) {
			wb.write(os);
		}
		logger.debug("import template written: {}", file.getAbsolutePath());
		return file.getAbsolutePath();
	}
}
