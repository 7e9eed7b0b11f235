/*
 * Exports the rows of a query on one table to an .xlsx file in the user's web folder and returns a
 * URL for downloading it. execute calls init first: it validates the table, checks permission,
 * clears old files, checks the quota, builds the file name and seeds the redis colour map.
 * createFile then parses the query from the JSON. In import or update mode it swaps in the column
 * set built by createImportQuery. It maps the selections to DisplayColumn entries, builds one
 * ColumnType of styles per column, writes a header row and streams the result rows into a
 * streaming workbook. The fields fileName, table and workbook carry state between these steps, so
 * init must run before createFile. Inside createFile, the workbook must exist before
 * createColumnTypes or getCellStyle is called.
 */
package com.cyrelix.nea.core.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.excel.entity.DisplayColumn;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequest;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.report.ReportUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.ResourceUtil;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class ExportQLC extends CmdHandler {
  /**
   * Column width bounds in characters. POI measures column width in 1/256 of a character, which is
   * why the values are multiplied by 256 where widths are set.
   */
  private static final int COLUMN_MAX_CHARS = 30;
  private static final int COLUMN_MIN_CHARS = 5;

  /**
   * Set by init and used twice: by createFile as the output file name and by execute in the
   * download URL.
   */
  private String fileName;
  private TableManager manager = TableManager.getInstance();
  private Table table;

  /**
   * Created in createFile with a row window, so only that many recent rows stay in memory and
   * older rows are flushed to temporary storage; dispose() later removes that storage.
   */
  private org.apache.poi.xssf.streaming.SXSSFWorkbook workbook = null;

  /**
   * Per-output-column data, kept in the same order as the DisplayColumn list so both lists are
   * read by the same position. quotedStyle is created lazily the first time the column holds text
   * starting with "=" or "-", and is then reused for that column.
   */
  static class ColumnType {
    int adColumnType;
    CellType cellType;
    CellStyle dataStyle;
    CellStyle headerStyle;
    CellStyle quotedStyle;
  }

  /**
   * Builds one DisplayColumn per selection with its header text, the column that drives styling,
   * the link, and index, which is the 0-based result-set position (createFile adds 1 for JDBC).
   * With fkwithak the loop starts at selection 2, and for a reference column it reads the next
   * selection as the alternate key. For example, with a reference at selection 2, i becomes 3, the
   * cell reads JDBC column 4, and the loop resumes at 4.
   */
  private ArrayList<DisplayColumn> getDisplayColumnNames(
      QueryRequest req,
      boolean fkwithak,
      boolean isImport,
      boolean isUpdate) {
    ArrayList selections = req.getAllSelectionColumnLinks();
    ArrayList selectionDescs = req.getAllSelectionDescriptions();
    ArrayList<DisplayColumn> cols = new ArrayList<DisplayColumn>();
    int i = 0;

    if (fkwithak) {
      i = 2;
    }

    for (; i < selections.size(); i++) {
      ColumnLink clink = (ColumnLink) selections.get(i);
      String desc = (String) selectionDescs.get(i);
      DisplayColumn dc = new DisplayColumn();
      dc.desc = desc;

      // In import/update mode the link comes from createImportQuery, so getColumns()[0] is the
      // main table's own column. Its edit masks and nullability then decide the styling in
      // createColumnTypes.
      if (isImport || isUpdate) {
        dc.lastColumn = clink.getColumns()[0];
      } else if ((clink.getLastColumn().getReferenceTable() != null) && fkwithak) {
        i = i + 1; // skip pk column
        dc.lastColumn = clink.getLastColumn().getReferenceTable().getAlternateKey();
      } else {
        dc.lastColumn = clink.getLastColumn();
      }

      dc.index = i;
      dc.columnLink = clink;
      cols.add(dc);
    }

    return cols;
  }

  /**
   * Builds a new request on the same main table, filter expression and ordering. Import mode
   * selects the getColumns({1}) set. Update mode appends the unique-index columns and then the
   * getColumns({3}) set. A reference column is selected as a two-step link to its table's
   * alternate key, so the sheet shows that key instead of the raw id.
   */
  private QueryRequestImpl createImportQuery(
      QueryRequestImpl req,
      boolean export_for_import,
      boolean export_for_update)
      throws Exception {
    // When both flags are true, the import columns come first and the update columns are appended
    // after them; nothing removes duplicates between the two sets.
    ArrayList al = new ArrayList();

    if (export_for_import) {
      al = req.getMainTable().getColumns(new int[] {1}, false, Integer.MAX_VALUE);
    }

    if (export_for_update) {
      TableManager tableManager = TableManager.getInstance();
      List udxColumns = tableManager.getUniqueIndexColumns(req.getMainTable(), false);

      for (int i = 0; i < udxColumns.size(); i++) {
        Column col = (Column) udxColumns.get(i);

        if (col.getName().equals("AD_CLIENT_ID")) {
          udxColumns.remove(i);
        }
      }

      al.addAll(udxColumns);

      al.addAll(req.getMainTable().getColumns(new int[] {3}, false, Integer.MAX_VALUE));
    }

    String[] colNames = new String[al.size()];
    Column[] cols = new Column[al.size()];

    Expression expr = req.getParamExpression();

    // The new request shares the caller's query session, and its selections are added in the order
    // of al.
    QueryRequestImpl reqImport = QueryEngine.getInstance().createRequest(event.getQuerySession());
    reqImport.setMainTable(req.getMainTable().getId());

    for (int i = 0; i < al.size(); i++) {
      Column col = (Column) al.get(i);

      if (col.getReferenceTable() != null) {
        colNames[i] = col.getDescription(event.getLocale()) + "." + col.getReferenceTable().getAlternateKey().getDescription(event.getLocale());
        reqImport.addSelection(new int[] {col.getId(), col.getReferenceTable().getAlternateKey().getId()}, false, null);
        cols[i] = col.getReferenceTable().getAlternateKey();
      } else {
        colNames[i] = col.getDescription(event.getLocale());
        reqImport.addSelection(col.getId());
        cols[i] = col;
      }
    }

    // Reuses the original filter and sort so the export holds the rows the user queried, in the
    // same order.
    reqImport.addParam(expr);
    reqImport.setOrderBy(req.getOrderColumnLink(), req.isAscendingOrder());

    return reqImport;
  }

  /**
   * Main export path: builds the workbook in memory/temp storage and writes it to the user's web
   * folder under fileName. It throws NDSException when the folder can't be created or no file
   * appears after writing.
   */
  private void createFile(JSONObject jo) throws Exception {
    String folder = userWeb.getWebFolder().getAbsolutePath();
    File fd = new File(folder);

    // mkdir creates only the last folder level; if that fails, the export stops with an
    // NDSException.
    if (!fd.exists()) {
      if (!fd.mkdir()) {
        logger.error("Fail to create folder " + folder);
        throw new NDSException("No permission to create user folder on server");
      }
    }

    // Number of rows kept in memory by the streaming workbook, read from configuration with a
    // default of 100.
    int rowAccessWindowSize = ConfigValues.get("excel.row_access_window_size", 100);
    workbook = new org.apache.poi.xssf.streaming.SXSSFWorkbook(rowAccessWindowSize);

    QueryEngine qe = QueryEngine.getInstance();
    QueryRequestImpl query = null;

    boolean export_for_import = jo.optBoolean("export_for_import", false);
    boolean export_for_update = jo.optBoolean("export_for_update", false);
    boolean fkWithAK = jo.optBoolean("fkwithak", false);

    query = AjaxUtils.parseRestQuery(jo, userWeb.getSession(), userWeb.getUserId(), userWeb.getLocale());

    // Import/update mode forces fkWithAK off because the replacement query has its own selection
    // layout, which getDisplayColumnNames then reads through getColumns()[0].
    if (export_for_import  | export_for_update) {
      query = createImportQuery(query, export_for_import, export_for_update);
      fkWithAK = false;
    }

    Table mainTable = query.getMainTable();

    // The sheet is named after the main table's description in the user's locale. A streaming
    // sheet can auto-size only columns it tracks before rows are flushed, so tracking must start
    // before any row is written.
    Sheet sheet = workbook.createSheet(mainTable.getDescription(userWeb.getLocale()));
    ((org.apache.poi.xssf.streaming.SXSSFSheet) sheet).trackAllColumnsForAutoSizing();

    int row = 0;
    Row excel_row = sheet.createRow(row);
    ArrayList<DisplayColumn> cols = getDisplayColumnNames(query, fkWithAK, export_for_import, export_for_update);
    ArrayList<ColumnType> columnTypes = createColumnTypes(cols, export_for_import, export_for_update, fkWithAK);

    // Row 0 is the header: one text cell per DisplayColumn, styled with the headerStyle at the
    // same position.
    for (int i = 0; i < cols.size(); i++) {
      Cell cell = excel_row.createCell(i);
      DisplayColumn displayColumn = cols.get(i);
      cell.setCellType(CellType.STRING);
      cell.setCellStyle(columnTypes.get(i).headerStyle);
      cell.setCellValue(displayColumn.desc);
    }

    String sql = query.toSQL();
    logger.debug("ExportQLC.SQL:{}", sql);
    // Runs the generated SQL on the handler's connection; the columns are read by
    // DisplayColumn.index + 1.
    ResultSet rs = conn.createStatement().executeQuery(sql);

    while (rs.next()) {
      row++;
      excel_row = sheet.createRow(row);

      for (int idx = 0; idx < cols.size(); idx++) {
        Cell cell = excel_row.createCell(idx);
        cell.setCellStyle(columnTypes.get(idx).dataStyle);
        cell.setCellType(columnTypes.get(idx).cellType);

        // Chooses the column whose type decides how the value is read. With fkWithAK it is the
        // alternate key; otherwise it is the last column of the selection link.
        Column col = fkWithAK ? cols.get(idx).lastColumn : cols.get(idx).columnLink.getLastColumn();
        int i = cols.get(idx).index;
        boolean isNull = true;

        // Each branch checks wasNull after its getter so that SQL NULL is told apart from 0 or an
        // empty value; null cells are turned BLANK below.
        switch (col.getType()) {
          case 0:  double d = rs.getDouble(i + 1);
            if (!rs.wasNull()) { cell.setCellValue(d); isNull=false;} 
          break;

          case 1:
            java.util.Date date = rs.getTimestamp(i + 1);
            if (!rs.wasNull()) { cell.setCellValue(date); isNull=false;} 
          break;

          case 2:
            String s = rs.getString(i + 1);
            if (!rs.wasNull()) { 
                // A leading "=" or "-" would make Excel read the text as a formula. The quote
                // prefix on the style keeps it as plain text without changing the value.
                if (s.startsWith("=") || s.startsWith("-")) {
                    ColumnType ct = columnTypes.get(idx);
                    if (ct.quotedStyle == null) {
                        ct.quotedStyle = workbook.createCellStyle();
                        ct.quotedStyle.cloneStyleFrom(ct.dataStyle);
                        ct.quotedStyle.setQuotePrefixed(true);
                    }
                    cell.setCellStyle(ct.quotedStyle);
                }
                // 32767 is the most characters an Excel cell can hold. Longer text keeps its first
                // 32764 characters plus "...", which makes exactly 32767.
                if (s.length() > 32767) { // last 3 chars "..."
                  s = s.substring(0, 32764) + "...";
                }
                cell.setCellValue(s);  
                isNull=false;
            } 
          break;

          case 3:
            int dn = rs.getInt(i + 1);
            if (!rs.wasNull()) {
              // A type-3 value is written as a date from QueryUtils.dateNumberToDate. If that
              // conversion throws, the plain integer is written instead.
              try { // to check date number
                cell.setCellValue(QueryUtils.dateNumberToDate(dn));
              } catch (Throwable t) {
                cell.setCellValue(dn);
              }
              isNull=false;   
            } 
          break;

          default:
            logger.debug("Find at cell(" + row + "," + (i + 1) + ") type is invalid");
            break;
        }

        // A BLANK cell keeps the column's style but holds no value.
        if (isNull) {            
          cell.setCellType(CellType.BLANK);
        } 
        
        // For value-limited columns the stored value is replaced by its description from
        // TableManager. For a number, the key is the cell value truncated to int, so 2.0 becomes
        // "2". If that lookup throws, the raw text is read only for the log and the cell gets "".
        // Any other column type throws and aborts the whole export.
        if (!isNull && col.isValueLimited()) {
          int colId = col.getId();
          String s;

          switch (col.getType()) {
            case Column.NUMBER:
              try {
                double d = cell.getNumericCellValue();
                s = manager.getColumnValueDescription(colId, "" + (int) d, userWeb.getLocale());
              } catch (Throwable tx) {
                try {
                  s = rs.getString(i + 1);
                } catch (Exception ex) {
                  s = "";
                }

                logger.error("Fail to read value from cell:{}, value={}, err={} ", col.getTable().getName() + "." + col.getName(), s, tx.getMessage());
                s = "";
              }
              break;
              
            case Column.STRING:
              s = cell.getStringCellValue();
              s = manager.getColumnValueDescription(colId, s, userWeb.getLocale());
              break;

            default:
              throw new NDSException("Unexpected type for column: " + col.getTable() + "." + col.getName() + ":" + col.getType());
          }
          cell.setCellValue(s);
        }          
      }
    }

    // Auto-sizes each column and then clamps it. Width/256 is whole characters: 12000 units gives
    // 46, so the width is set to 30*256 = 7680; 1000 units gives 3, so it is raised to 5*256 =
    // 1280.
    for (int i = 0; i < cols.size(); i++) {
      sheet.autoSizeColumn(i);

      // keep column widths between COLUMN_MIN_CHARS and COLUMN_MAX_CHARS characters
      if (sheet.getColumnWidth(i) / 256 > COLUMN_MAX_CHARS) {
          sheet.setColumnWidth(i, COLUMN_MAX_CHARS * 256);
      }

      if (sheet.getColumnWidth(i) / 256 < COLUMN_MIN_CHARS) {
          sheet.setColumnWidth(i, COLUMN_MIN_CHARS * 256);
      }
    }
      
    //Make first row as fixed    
    sheet.createFreezePane(0, 1);
    
    // The stream is closed before dispose() so the workbook is fully written before its temporary
    // row storage is removed.
    sheet.setDisplayGridlines(false);
    String outputFile = folder + "/" + fileName;  
    FileOutputStream out = new FileOutputStream(outputFile);
    workbook.write(out);
    out.close();
    workbook.dispose();

    if (!(new File(outputFile).exists())) {
      throw new NDSException("Fail to export, check server.log");
    }
  }

  /**
   * Validates the request and prepares the run. The table name is mandatory and must be known to
   * TableManager, and permission is checked before any file work. After old files are removed, any
   * positive space left passes the quota check, whatever the size of the export.
   */
  private void init(JSONObject jo) throws Exception {
    ReportUtils ru = new ReportUtils(event.getContext().getHttpServletRequest());

    String tableName = jo.optString("table");

    if (Validator.isNull(tableName)) {
      throw new NDSException("Check for table param which is mandatory");
    }

    table = manager.findTable(tableName);
    if (table == null) {
      throw new NDSException("Check for table param which is not found");
    }

    // security
    userWeb.checkPermission(table.getSecurityDirectory(), 17);

    // delete old files
    ru.removeOldFiles();

    // check space
    long spaceLeft = ru.getQuota() - ru.getSpaceUsed();
    if (spaceLeft <= 0) {
      logger.warn("Insufficient disk space: {} bytes", spaceLeft);
      throw new NDSException("Insufficient disk space, please delete old files first");
    }

    // The file name is the table name, an underscore, a 14-digit timestamp to the second, and
    // ".xlsx". Two exports of the same table in the same second get the same name, and the later
    // write replaces the earlier file.
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
    fileName = table.getName() + "_" + sdf.format(new java.util.Date()) + ".xlsx";

    // Seeds the redis colour map that getCellStyle reads through the header css names.
    initCssColors();
  }

  /**
   * @see com.cyrelix.nea.core.control.ejb.CmdHandler#execute(org.json.JSONObject)
   */
  @Override
  public CmdResult execute(JSONObject jo) throws Exception {
    // Elapsed time is whole seconds by integer division, so 2500 ms reports "Done (2 seconds)".
    // The result holds code 0 and a URL to the Download servlet with the UTF-8-encoded file name
    // and the user's data source.
    long beginTime = System.currentTimeMillis();
    init(jo);
    createFile(jo);

    CmdResult cr = new CmdResult();
    String msg = "Done (" + ((System.currentTimeMillis() - beginTime) / 1000) + " seconds)";
    cr.setMessage(msg);
    cr.setCode(0);

    JSONObject webactionObj = new JSONObject();
    webactionObj.put("url", WebUtils.getServletContext().getContextPath() + "/servlets/binserv/Download?filename=" + URLEncoder.encode(fileName, "UTF-8") + "&schema=" + userWeb.getDataSource());
    cr.setObject(webactionObj);

    return cr;
  }

  /**
   * Creates one ColumnType per DisplayColumn, in the same order. Value-limited columns are forced
   * to type 2 because createFile writes their description text. Number and date types align right
   * as numeric cells, type 2 aligns left as text, and unknown types align right as text.
   */
  private ArrayList<ColumnType> createColumnTypes(ArrayList<DisplayColumn> selections, boolean isImport, boolean isUpdate, boolean fkWithAK) throws Exception {
    DataFormat format = workbook.createDataFormat();
    ArrayList<ColumnType> columnTypes = new ArrayList<>();
    selections.forEach(displayColumn -> {
      ColumnLink clink = displayColumn.columnLink;

      ColumnType columnType = new ColumnType();
      columnType.adColumnType = fkWithAK ? displayColumn.lastColumn.getType() : clink.getLastColumn().getType();
      if (displayColumn.lastColumn.isValueLimited()) {
        columnType.adColumnType = 2;
      }
      
      HorizontalAlignment alignment;
      switch (columnType.adColumnType) {
        case 0:
        case 3:
        case 1:
          alignment = HorizontalAlignment.RIGHT;
          columnType.cellType = CellType.NUMERIC;
          break;
        case 2:
          alignment = HorizontalAlignment.LEFT;
          columnType.cellType = CellType.STRING;
          break;
        default:
          alignment = HorizontalAlignment.RIGHT;
          columnType.cellType = CellType.STRING;
          break;
      }

      String hexColorText = null;
      String hexColorBackground = null;
      // A JSONObject tag on the link can carry "fc" and "bc" hex colours for the column's text and
      // background.
      if (clink.getTag() != null && clink.getTag() instanceof JSONObject) {
        hexColorText = ((JSONObject) clink.getTag()).optString("fc");
        hexColorBackground = ((JSONObject) clink.getTag()).optString("bc");
      }

      // Cells are editable only in import/update mode, and only if the column's create-edit or
      // modify-edit mask is set. Editable data cells get black text on white with no fill.
      boolean allowEdit;
      if (isImport) {
        allowEdit =  displayColumn.lastColumn.isMaskSet(Column.MASK_CREATE_EDIT);
      } else if (isUpdate) {
        allowEdit =  displayColumn.lastColumn.isMaskSet(Column.MASK_MODIFY_EDIT);
      } else {
        allowEdit = false;
      }

      // The header of a required editable column gets the css name "text-red-8", which
      // getCellStyle resolves to a text colour through redis.
      boolean isNotNull = allowEdit && !displayColumn.lastColumn.isNullable();

      CellStyle headerStyle = getCellStyle(alignment, true, false, hexColorText, hexColorBackground, !isNotNull ? null : "text-red-8",  false);
      CellStyle dataStyle = getCellStyle(alignment, false, allowEdit, hexColorText, hexColorBackground, null, false);
      // Number format depends on the column: when scale > 0 the pattern comes from
      // QueryUtils.getDecimalFormat; otherwise "#0" shows whole numbers. Type 1 gets date and
      // time, and type 3 gets date only.
      if (columnType.adColumnType == 0) {    
        if (displayColumn.lastColumn.getScale() > 0) {
          dataStyle.setDataFormat(format.getFormat(QueryUtils.getDecimalFormat(displayColumn.lastColumn.getScale()).toPattern()));
        } else {
          org.apache.poi.ss.usermodel.CreationHelper createHelper = workbook.getCreationHelper();
          dataStyle.setDataFormat(createHelper.createDataFormat().getFormat("#0"));
        }
      } else if (columnType.adColumnType == 1) {        
        org.apache.poi.ss.usermodel.CreationHelper createHelper = workbook.getCreationHelper();
        dataStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy/mm/dd hh:mm:ss")); 
      } else if (columnType.adColumnType == 3) {        
          org.apache.poi.ss.usermodel.CreationHelper createHelper = workbook.getCreationHelper();
          dataStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy/mm/dd")); 
      }

      columnType.headerStyle = headerStyle;
      columnType.dataStyle = dataStyle;
      columnTypes.add(columnType);
    });

    return columnTypes;
  }

  /**
   * Expects "#RRGGBB" and parses characters 1–2, 3–4 and 5–6 as hex bytes. For example, "#E6E6E6"
   * gives 230 for each, stored as byte -26, which has the bit pattern 0xE6. A shorter or non-hex
   * string throws.
   */
  private XSSFColor getXSSFColor(String hextColor) {
    byte[] rgb = new byte[]{Integer.valueOf(hextColor.substring(1, 3), 16).byteValue(), Integer.valueOf(hextColor.substring(3, 5), 16).byteValue(), Integer.valueOf(hextColor.substring(5, 7), 16).byteValue()};
    XSSFColor color = new XSSFColor(rgb, new DefaultIndexedColorMap());
    return color;
  }

  /**
   * Copies templates/colors.properties into a redis hash only when the key is absent, so later
   * edits to the file are not picked up while the key exists. If the resource is missing, nothing
   * is written and later colour lookups find nothing, so defaults apply.
   */
  private void initCssColors() throws Exception {
      try (Jedis jedis = WebUtils.getJedis()) {
          if (jedis.exists("portal:color.properties")) {
              return;
          }
          
          InputStream ins = ResourceUtil.class.getClassLoader().getResourceAsStream("templates/colors.properties");
          if (ins != null) {
            try {
              Properties props = new Properties();
              props.load(ins);
              HashMap<String, String> map = new HashMap<String, String>();
              props.forEach((k, v) -> {
                  String prev = map.put((String) k, (String) v);
              });   
              jedis.hmset("portal:color.properties", map);
            } finally {
              ins.close();
            }
          }
      }
  }
  
  // 'css' holds bg-* and text-* classes, resolved to hex colors through the color map in redis
  private CellStyle getCellStyle(HorizontalAlignment alignment, boolean isHeader, boolean allowEdit, String hexColorText, String hexColorBackground, String css, boolean thickLeftBorder) {
    XSSFColor textColor = null;
    XSSFColor bgColor = null;

    // A "bg-" token sets the background name and a "text-" token sets the text name. Both colour
    // values, including any hex values passed in, are then looked up as fields of the redis hash,
    // and a missing field leaves null so the defaults below apply.
    if (css != null) {
        try (Jedis jedis = WebUtils.getJedis()) {
            String[] cssColors = css.split(" ");
            for (String cssColor : cssColors) {
                if (cssColor.startsWith("bg-")) {
                    hexColorBackground = cssColor.substring(3);
                    
                    // Only when the last dash-separated part is an integer above zero is it raised
                    // by one, so "grey-3" becomes "grey-4"; "grey-0" and "grey" stay unchanged.
                    if (isHeader) { // headers use the next shade of the background color
                       String[] split = hexColorBackground.split("-");
                       if (split.length >= 2 && Tools.getInt(split[split.length - 1], -1) > 0) {
                           split[split.length - 1] = String.valueOf(Tools.getInt(split[split.length - 1], -1) + 1);
                           hexColorBackground = String.join("-", split);
                       }
                    }
                } else if (cssColor.startsWith("text-")) {
                    hexColorText = cssColor.substring(5);
                } 
            }
  
            if (hexColorText != null) {
                hexColorText = jedis.hget("portal:color.properties", hexColorText);
            }
            
            if (hexColorBackground != null) {
                hexColorBackground = jedis.hget("portal:color.properties", hexColorBackground);
            }
        }
    }

    // Default colours are black text, a #E6E6E6 header background and a #F4F4F4 data background.
    // Editable cells are then forced to black on white, and below they get no fill at all.
    if (Validator.isNull(hexColorText)) {
      hexColorText = "#000000";
    }

    if (Validator.isNull(hexColorBackground)) {
      hexColorBackground = isHeader ? "#E6E6E6" : "#F4F4F4";
    }

    if (allowEdit) {
      hexColorText = "#000000";
      hexColorBackground = "#FFFFFF";
    }
    
    String key = alignment.getCode() + "_" + isHeader + "_" + allowEdit + "_" + hexColorText + "_" + hexColorBackground + "_" + thickLeftBorder;

    // Each call creates a new cell style and font in the workbook, and createColumnTypes calls
    // this twice per column.
    XSSFCellStyle cellStyle = null;
    if (cellStyle == null) {
      textColor = getXSSFColor(hexColorText);
      bgColor = getXSSFColor(hexColorBackground);

      cellStyle = (XSSFCellStyle) workbook.createCellStyle();      
      final XSSFFont font = (XSSFFont)workbook.createFont();      
      font.setFontHeightInPoints((short) 11);
      font.setFontName("微软雅黑");

      // Header text is bold and wraps within the column width set after auto-sizing.
      if (isHeader) {
        font.setBold(true);
        cellStyle.setWrapText(true);
      }

      font.setColor(textColor);
      cellStyle.setFont(font);

      cellStyle.setAlignment(alignment);

      if (!allowEdit) {
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(bgColor);
      }

      // Both calls shown pass false, so those styles get a thin light-grey left border like the
      // other three sides.
      if (thickLeftBorder) {
        cellStyle.setBorderLeft(BorderStyle.MEDIUM);
        cellStyle.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
      } else {
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
      }

      cellStyle.setBorderBottom(BorderStyle.THIN);
      cellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());

      cellStyle.setBorderRight(BorderStyle.THIN);
      cellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());

      cellStyle.setBorderTop(BorderStyle.THIN);
      cellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
    }


    return cellStyle;
  }
}
