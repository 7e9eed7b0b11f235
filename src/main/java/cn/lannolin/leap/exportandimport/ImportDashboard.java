/*
 * Imports dashboard components from an uploaded Excel workbook into d_component, in one
 * transaction and only for logged-in users. process reads the multipart form fields and the file,
 * then checks that the first sheet's header row matches the chosen table's column descriptions. It
 * walks the data rows twice. The first pass inserts ordinary components, or updates them when
 * merge is true, and records each name's id; the second does the same for board rows after their
 * props JSON is rewritten to use those ids. makeInsertSql and makeUpdateSql build placeholders and
 * bound values from one row, and writer sends the CmdResult as JSON.
 */
package cn.lannolin.leap.exportandimport;

import com.cyrelix.common.fair.CmdResult;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.control.web.binhandler.BinaryHandler;
import com.cyrelix.nea.core.excel.ExcelUtil;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.rest.SipStatus;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Savepoint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 修改原有部件：
 * 1、名称
 * 2、图表类型
 * 3、QDF 
 * 4、props，改变内部快捷菜单的id
 * 新增部件
 * 先新增容器以外的部件再新增容器
 */
public class ImportDashboard implements BinaryHandler{

	/**
	 * Shared by every request; only the catch block in process logs through it.
	 */
	private static final Logger log = LoggerFactory.getLogger(ImportDashboard.class);

	@Override
	public void init(ServletContext context) {
	}

	/**
	 * Runs for each upload request; the response is written by writer either at an early return or
	 * after the finally block.
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		UserWebImpl userweb = WebUtils.getUser(request);
		// Guests get an auth-failure result and the import stops. The status code falls back to
		// 1009 when the enum code does not parse as an int.
		if (userweb.isGuest()) {
			CmdResult cmdResult = new CmdResult(Tools.getInt(SipStatus.AUTH_FAILD.getCode(), 1009),
					MessagesHolder.getInstance().translateMessage("@guest-pls-login@", userweb.getLocale()));
			writer(response, cmdResult);
			return;
		}
		CmdResult cmdResult = new CmdResult();
		InputStream excelFileStream = null;
		Properties props = new Properties();
		QueryEngine engine = QueryEngine.getInstance();
		Connection conn = QueryEngine.getInstance().getConnection();
		// Manual commit lets every insert and update in both passes be undone together. The
		// savepoint gives the collected-error path a point to roll back to.
		conn.setAutoCommit(false);	// always use manual commit in this load
		Savepoint importExcel = conn.setSavepoint("importExcel");
		JSONArray allErrorInfo = new JSONArray();
		JSONObject errorInfo = new JSONObject();
		try {
			SimpleDateFormat textDateFormat = new SimpleDateFormat("MMddHHmmss");

			Configurations conf = (Configurations) WebUtils.getServletContextManager().getActor("nea.configs");
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// 内存阈值，默认1M
			factory.setSizeThreshold(1024 * 1024 * Tools.getInt(conf.getProperty("import.excel.maxsize", "1"), 1));
			factory.setRepository(new File(conf.getProperty("dir.tmp", "/portal/act.nea/tmp")));

			ServletFileUpload upload = new ServletFileUpload(factory);
			// 最大允许上传大小，默认1M
			upload.setSizeMax(1024 * 1024 * Tools.getInt(conf.getProperty("import.excel.maxsize", "1"), 1));
			// Form fields go into props and request attributes, and a later field with the same
			// name replaces an earlier one. For file parts, the last one seen supplies both the
			// name and the stream.
			List fileItems = upload.parseRequest(request);
			Iterator iter = fileItems.iterator();
			String fileName = "";
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				if (item.isFormField()) {
					props.setProperty(item.getFieldName(), item.getString());
					request.setAttribute(item.getFieldName(), item.getString());
				} else {
					fileName = item.getName();
					excelFileStream = item.getInputStream();
				}
			}

			Workbook wb = null;
			// The suffix check ignores case and selects the OOXML reader. Any other name,
			// including an empty one, falls through to the binary .xls reader.
			if (fileName.toLowerCase().endsWith(".xlsx")) {
				wb = new XSSFWorkbook(excelFileStream);
			} else {
				wb = new HSSFWorkbook(excelFileStream);
			}

			
			// 查找导入的表
			int tableId = Tools.getInt(props.getProperty("table"), -1);
			Table table = TableManager.getInstance().getTable(tableId);
			// The table form field (default -1) names the table whose columns define the expected
			// header. Its name is also used below in the name lookup query.
			if (table == null) {
				cmdResult.setCode(-1);
				cmdResult.setMessage("table is not exist");
				writer(response, cmdResult);
				return;
			}

			// 只引用第一个sheet的内容
			Sheet sheet = wb.getSheetAt(0);
			// 找到表头的列
			int headerrow = Tools.getInt(props.getProperty("headerrow"), 0);
			Row row_header = sheet.getRow(headerrow);
			// headerColumns and columnNames stay index-aligned: entry i of each comes from the
			// same column. The first holds the localized description matched against the sheet;
			// the second holds the name used in update SET clauses.
			ArrayList al = table.getColumns(new int[] { 1 }, false, Integer.MAX_VALUE);
			ArrayList<String> headerColumns = new ArrayList<>();
			ArrayList<String> columnNames = new ArrayList<>();
			
			for (int i = 0; i < al.size(); i++) {
				Column col = (Column) al.get(i);
				headerColumns.add(col.getDescription(userweb.getLocale()));
				columnNames.add(col.getName());
			}

			ArrayList<String> headerCells = new ArrayList<>();
			if (row_header != null && !ExcelUtil.isRowNull(row_header)) {
				// Blank header cells are skipped, so empty gaps between or after headings do not
				// count toward the size check below.
				for (int i = 0; i < row_header.getLastCellNum(); i++) {
					Cell cell = row_header.getCell(i);
					String cellValue = ExcelUtil.getCellValue(cell);
					if (Validator.isNotNull(cellValue)) {
						headerCells.add(cellValue);
					}
				}
			}

			// header需要进行匹配动作
			boolean isHeaderEqual = headerColumns.size() == headerCells.size()
					&& headerColumns.containsAll(headerCells) && headerCells.containsAll(headerColumns);
			// 头文件验证失败
			if (!isHeaderEqual) {
				cmdResult.setCode(-1);
				cmdResult.setMessage("table header is not current");
				writer(response, cmdResult);
				return;
			}

			// Both indexes are zero-based. By default data starts on the second row, and the
			// component type is read from the third column.
			int datastartrow = Tools.getInt(props.getProperty("datastartrow"), 1);
			int comptype = Tools.getInt(props.getProperty("comptype"), 2);
	
			// Finding a row by name decides whether a sheet row is an update (found, merge on) or
			// an insert (not found). The name always comes from column 0 of the sheet.
			String sql = "select id,name from "+table.getName()+" where name = ?";
			HashMap<String , Integer> comNameIds = new HashMap<>();
			ArrayList<String> boardNames = new ArrayList<>();
			HashMap<String, Cell> boardProps = new HashMap<>();
			for (int i = datastartrow; i <= sheet.getLastRowNum(); i++) {
				Row data_row = sheet.getRow(i);
				if (data_row == null) {
					continue;
				}
				Cell cell = data_row.getCell(comptype);
				String compValue = ExcelUtil.getCellValue(cell);

				StringBuilder sb=new StringBuilder();
	    		sb.append("values(");
	    		StringBuilder sb2 = new StringBuilder();
	    		ArrayList<Object> values = new ArrayList<>();
	    		ArrayList<Object> values2 = new ArrayList<>();
	    		
				// Rows whose type cell is empty are ignored in both passes. Rows carrying the
				// board literal are only collected here, so their props can be rewritten once
				// every ordinary component has an id.
				if (Validator.isNotNull(compValue) && !"\u770b\u677f".equals(compValue)) {
					makeInsertSql(sb,values,headerCells,data_row,cmdResult,response);
		    		String insertsql = "insert into d_component(name,table_id,comptype,charttype,qdf,props,comments) "+sb.toString();
					makeUpdateSql(sb2, values2, columnNames ,data_row,cmdResult,response);
		    		String updatesql = "update d_component set "+sb2.toString()+" where name =";
		    		// The name is appended last so that it binds to the "where name =?"
		    		// placeholder after all SET values.
		    		values2.add(ExcelUtil.getCellValue(data_row.getCell(0)));
					JSONObject idName = engine.doQueryObject(sql, new Object[] { ExcelUtil.getCellValue(data_row.getCell(0)) }, conn);
					if(idName != null) {
						// 更新模式，覆盖已有相同的部件
						if ("true".equals(props.getProperty("merge"))) {
							if(engine.executeUpdate(updatesql + "?", values2.toArray(), conn) != 1) {
								errorInfo.put("msg", comptype + "\u884c\u66f4\u65b0\u5931\u8d25");
								allErrorInfo.put(errorInfo);
							}
						}
					}else {
						if(engine.executeUpdate(insertsql, values.toArray(), conn) != 1) {
							errorInfo.put("msg", comptype + "\u884c\u66f4\u65b0\u5931\u8d25");
							allErrorInfo.put(errorInfo);
						}
					}
					//理论只有1个值
					idName = engine.doQueryObject(sql, new Object[] { ExcelUtil.getCellValue(data_row.getCell(0)) }, conn);
					// id,name
					int id = idName.getInt("id");
					String name = idName.getString("name");
					comNameIds.put(name, id);

				}else if(Validator.isNotNull(compValue) && "\u770b\u677f".equals(compValue)) {
					boardNames.add(ExcelUtil.getCellValue(data_row.getCell(0)));
					// The PROPS cell is kept by reference, so writing to it later changes what the
					// second pass reads from the same row.
					boardProps.put(ExcelUtil.getCellValue(data_row.getCell(0)), data_row.getCell(columnNames.indexOf("PROPS")));
				}
			}
			//进行props的改动
			for(String boardName :boardNames) {
				String propsStr = ExcelUtil.getCellValue(boardProps.get(boardName));
				if(Validator.isNotNull(propsStr)) {
					JSONObject panel = new JSONObject(propsStr);
					JSONArray components = panel.optJSONArray("components");
					 if (components != null) {
					 	components.forEach(comp-> {
					 		JSONObject innerComponent = ((JSONObject)comp).optJSONObject("innerComponent");
					 		if(innerComponent != null && innerComponent.length() > 0
					 				&& innerComponent.has("id")) {
					 			comNameIds.forEach((key,value)-> {
					 				if(key.equals(innerComponent.opt("label")))
					 					innerComponent.put("id", value);
					 			});
					 		}
					 	});
					 }
					// Writing the rewritten JSON back into the sheet cell lets makeInsertSql and
					// makeUpdateSql in the second pass bind the new props without any separate
					// variable.
					boardProps.get(boardName).setCellValue(panel.toString());
				}
			}
			// 容器组件最后再insert
			for (int i = datastartrow; i <= sheet.getLastRowNum(); i++) {
				Row data_row = sheet.getRow(i);
				if (data_row == null) {
					continue;
				}
				Cell cell = data_row.getCell(comptype);
				String compValue = ExcelUtil.getCellValue(cell);
				if(Validator.isNotNull(compValue) && "\u770b\u677f".equals(compValue)) {
					StringBuilder sb=new StringBuilder("values(");
					ArrayList<Object> values = new ArrayList<>();
					makeInsertSql(sb,values,headerCells,data_row,cmdResult,response);
					// 已有同名看板时与部件一样：更新模式覆盖，否则保留
					if (engine.doQueryObject(sql, new Object[] { ExcelUtil.getCellValue(data_row.getCell(0)) }, conn) != null) {
						if ("true".equals(props.getProperty("merge"))) {
							StringBuilder sb2 = new StringBuilder();
							ArrayList<Object> values2 = new ArrayList<>();
							makeUpdateSql(sb2, values2, columnNames ,data_row,cmdResult,response);
							values2.add(ExcelUtil.getCellValue(data_row.getCell(0)));
							if(engine.executeUpdate("update d_component set "+sb2+" where name =?", values2.toArray(), conn) != 1) {
								errorInfo.put("msg", comptype + "\u884c\u66f4\u65b0\u5931\u8d25");
								allErrorInfo.put(errorInfo);
							}
						}
					} else if(engine.executeUpdate("insert into d_component(name,table_id,comptype,charttype,qdf,props,comments) "+sb, values.toArray(), conn) != 1) {
						errorInfo.put("msg", comptype + "\u884c\u66f4\u65b0\u5931\u8d25");
						allErrorInfo.put(errorInfo);
					}
				}
			}
			// Any recorded row failure undoes every write made since the savepoint and returns the
			// error list. Only a run with no recorded failures commits.
			if (allErrorInfo != null && allErrorInfo.length() > 0) {
				conn.rollback(importExcel);
				cmdResult.setCode(-1);
				cmdResult.setMessage("Failed to import");
				cmdResult.setObject(allErrorInfo);
				writer(response, cmdResult);
			} else {
				conn.commit();
				cmdResult.setCode(0);
				cmdResult.setMessage("Success to import");
				writer(response, cmdResult);
			}

		} catch (Throwable t) {
			// A thrown error replaces any partial result and rolls back the whole transaction.
			// Messages from the platform's own exceptions are translated for the user's locale;
			// others are passed through as they are.
			cmdResult = new CmdResult();
			cmdResult.setCode(-1);
			log.error("error handling import excel request:" + t.getMessage(), t);
			try {
				conn.rollback();
			} catch (Throwable e) {
			}
			if (t instanceof NDSException || t instanceof NDSRuntimeException) {
				cmdResult.setMessage(MessagesHolder.getInstance().translateMessage(t.getMessage(), userweb.getLocale()));
			} else {
				cmdResult.setMessage(t.getMessage());
			}
		} finally {
			try {
				if (excelFileStream != null) {
					excelFileStream.close();
				}
			} catch (Throwable e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Throwable e) {
			}
		}
		writer(response, cmdResult);
	}

	/**
	 * Serializes the result's REST form as UTF-8 JSON and closes the writer, so the response is
	 * complete once this returns.
	 */
	private void writer(HttpServletResponse response, CmdResult cmdResult) throws IOException, JSONException {
		// 设置响应及返回类型
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=utf-8");
		PrintWriter writer = response.getWriter();
		writer.print(cmdResult.getRestResult().toString());
		writer.flush();
		writer.close();
	}

	/**
	 * Builds one "?" per header cell, closing the last with ")"; three header cells give
	 * "values(?,?,?)". Values are bound in column order, with empty cells bound as "". Column 1
	 * holds a table name, which is replaced by that table's id both in the bound values and in the
	 * sheet cell itself. An unknown table name throws, which ends the import through the catch
	 * block in process.
	 */
	private void makeInsertSql(StringBuilder sb, ArrayList<Object> values, ArrayList<String> headerCells, Row data_row,CmdResult cmdResult,HttpServletResponse response) throws Exception {
		 for(int i1 = 0;i1<headerCells.size();i1++) {
        	Cell cell = data_row.getCell(i1);
        	String chartname = Validator.isNotNull(ExcelUtil.getCellValue(data_row.getCell(i1)))?ExcelUtil.getCellValue(cell):"";
            
             // 第2列为表名，换成表id
             if(i1 == 1) {
            	 Table table = TableManager.getInstance().getTable(chartname);
             	if (table == null) {
 					cmdResult.setCode(-1);
 					cmdResult.setMessage("table " + chartname + "is not exist");
 					throw new NDSException("table " + chartname + "is not exist");
 				} else {
 					cell.setCellType(CellType.NUMERIC);
 					cell.setCellValue(table.getId());
 					chartname = String.valueOf(table.getId());
 				}
             }
             values.add(chartname);
             sb.append(i1 == headerCells.size()-1 ? "?)" : "?,");
        }
	}

	/**
	 * Pairs each column name with a placeholder in sheet-column order. For example, NAME and
	 * TABLE_ID give "NAME=?,TABLE_ID=?", and the caller appends the name condition. Column 1 is
	 * resolved from a table name to an id here too, and an unresolved name writes an error
	 * response instead of throwing.
	 */
	private void makeUpdateSql(StringBuilder sb2, ArrayList<Object> values, ArrayList<String> headerColumns, Row data_row,CmdResult cmdResult,HttpServletResponse response) throws Exception {
        for(int i1 = 0;i1<headerColumns.size();i1++) {
        	Cell cell = data_row.getCell(i1);
        	String chartname = Validator.isNotNull(ExcelUtil.getCellValue(data_row.getCell(i1)))?ExcelUtil.getCellValue(cell):"";
            
             // 第2列为表名，换成表id
             if(i1 == 1) {
            	 Table table = TableManager.getInstance().findTable(chartname);
             	if (table == null) {
 					cmdResult.setCode(-1);
 					cmdResult.setMessage("table " + chartname + "is not exist");
 					writer(response, cmdResult);
 				} else {
 					cell.setCellType(CellType.NUMERIC);
 					cell.setCellValue(table.getId());
 					chartname = String.valueOf(table.getId());
 				}
             }
             values.add(chartname);
             sb2.append(headerColumns.get(i1)).append(i1 == headerColumns.size()-1 ? "=?" : "=?,");
        }
	}

}
