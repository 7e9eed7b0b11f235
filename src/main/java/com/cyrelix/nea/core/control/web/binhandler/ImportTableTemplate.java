package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.common.fair.CmdResult;
import com.cyrelix.nea.core.control.ejb.DefaultWebEventHelper;
import com.cyrelix.nea.core.control.event.DefaultEventContext;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.event.NDSEventException;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.excel.ExcelUtil;
import com.cyrelix.nea.core.excel.ImportExcelForHorizontalRow;
import com.cyrelix.nea.core.rest.SipStatus;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The import url GetTableTemplate gives out: imports a filled import template (the workbook
 * ImportTableCreateTemplate writes) into a table.
 * <p>
 * Request (multipart/form-data): the excel file (xls or xlsx) and the fields
 * <ul>
 * <li>table: name or id of the table</li>
 * <li>fixedcolumns: optional, "&lt;column id&gt;=&lt;value&gt;&amp;..." as GetTableTemplate gives it (the
 * column pointing at the main table's record): the value every row gets</li>
 * <li>update_on_unique_constraints: optional, Y to update the record that has the row's unique
 * index values instead of failing, default N</li>
 * </ul>
 * The first sheet's first row holds the column titles (description, for a reference column
 * "&lt;description&gt;.&lt;description of the referenced alternate key&gt;" or the description alone); each
 * following non-empty row is a record. The rows go to the command Import as
 * {"&lt;column name&gt;": [values...]} (a reference column as "&lt;name&gt;__&lt;AK name&gt;" with alternate
 * key values, a fixed column by its name with the value given) with the event parameters table and
 * update_on_unique_constraints, as JSONObjectCreate sends them.
 * <p>
 * A size table (ExcelUtil.isSizeTable) is read by ImportExcelForHorizontalRow instead, in the
 * layout ExcelTemplateManager.getSizeTemplate writes (sizes across), and made by ObjectCreate.
 * <p>
 * Answers the CmdResult's rest result as JSON: {code, message, result?} with the command's
 * restResult as result.
 */
public class ImportTableTemplate implements BinaryHandler {
	private static final Logger logger = LoggerFactory.getLogger(ImportTableTemplate.class);

	@Override
	public void init(ServletContext context) {
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		UserWebImpl userweb = WebUtils.getUser(request);

		// Guests are answered before the upload is parsed, with 1009 as the default code.
		if (userweb.isGuest()) {
			CmdResult cmdResult = new CmdResult(Tools.getInt(SipStatus.AUTH_FAILD.getCode(), 1009),
					MessagesHolder.getInstance().translateMessage("@guest-pls-login@", userweb.getLocale()));
			writer(response, cmdResult);
			return;
		}

		CmdResult cmdResult;
		try {
			cmdResult = importFile(request, response, userweb);
		} catch (Throwable t) {
			logger.error("error import excel request:" + t.getMessage(), t);
			cmdResult = new CmdResult();
			cmdResult.setCode(-1);
			if (t instanceof NDSException || t instanceof NDSRuntimeException) {
				cmdResult.setMessage(t.getMessage());
			} else {
				cmdResult.setMessage(WebUtils.getExceptionMessage(t, userweb.getLocale()));
			}
		}
		// This runs for both success and failure, so messages from the command and from exceptions
		// are all translated into the user's language.
		cmdResult.setMessage(MessagesHolder.getInstance().translateMessage(cmdResult.getMessage(), userweb.getLocale()));
		writer(response, cmdResult);
	}

	private CmdResult importFile(HttpServletRequest request, HttpServletResponse response, UserWebImpl userweb) throws Exception {
		if (!ServletFileUpload.isMultipartContent(request)) {
			throw new NDSEventException("未提供文件");
		}
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setRepository(new File(ConfigValues.get("dir.tmp", System.getProperty("java.io.tmpdir"))));
		ServletFileUpload upload = new ServletFileUpload(factory);
		// UPLOAD_MAX_SIZE_FILE is in kilobytes and limits the whole request, e.g. 10240 gives
		// 10,485,760 bytes.
		upload.setSizeMax(ConfigValues.UPLOAD_MAX_SIZE_FILE * 1024L);

		Map<String, String> fields = new HashMap<String, String>();
		FileItem fileItem = null;
		// Only the first part that carries a file name is imported, and later files are ignored. A
		// repeated form field keeps its last value.
		for (FileItem item : upload.parseRequest(request)) {
			if (item.isFormField()) {
				fields.put(item.getFieldName(), item.getString("UTF-8"));
			} else if (fileItem == null && Validator.isNotNull(item.getName())) {
				fileItem = item;
			}
		}
		if (fileItem == null) {
			throw new NDSEventException("未提供文件");
		}
		String tableParam = fields.get("table");
		if (Validator.isNull(tableParam)) {
			throw new NDSException("需要参数:table");
		}
		TableManager manager = TableManager.getInstance();
		Table table = manager.findTable(tableParam);
		if (table == null) {
			throw new NDSException("不存在该表:" + tableParam);
		}
		// Size tables skip the title parsing below. The format is always "xls" here, whatever the
		// uploaded file's extension.
		if (ExcelUtil.isSizeTable(table)) {
			ImportExcelForHorizontalRow imp = new ImportExcelForHorizontalRow(new DefaultEventContext(request, response));
			imp.setTableId(table.getId());
			Properties props = new Properties();
			props.setProperty("file_format", "xls");
			props.setProperty("table", table.getName());
			imp.setParams(props);
			try (InputStream is = fileItem.getInputStream()) {
				imp.setSource(fileItem.getName(), is);
				return toCmdResult(new DefaultWebEventHelper().handleEvent(imp.createEventObjCreateWithSize(userweb)));
			}
		}

		Locale locale = userweb.getLocale();
		Map<String, Column> titles = getTitles(table, locale);
		JSONObject params = new JSONObject();
		List<String> names = new ArrayList<String>();
		int rows = 0;
		try (InputStream is = fileItem.getInputStream(); Workbook wb = WorkbookFactory.create(is)) {
			Sheet sheet = wb.getSheetAt(0);
			Row header = sheet.getRow(0);
			if (ExcelUtil.isRowNull(header)) {
				throw new NDSException("模板没有标题行");
			}
			// getLastCellNum is one past the last cell index. Names keeps one slot per column
			// position, with null for a blank title, so index i matches cell i in every data row.
			for (int i = 0; i < header.getLastCellNum(); i++) {
				String title = ExcelUtil.getCellValue(header.getCell(i));
				if (Validator.isNull(title)) {
					names.add(null);
					continue;
				}
				// Titles are trimmed before lookup. One unknown title stops the whole import
				// before any row is read.
				Column col = titles.get(title.trim());
				if (col == null) {
					throw new NDSException("未知的列:" + title);
				}
				String name = getColumnName(col);
				names.add(name);
				params.put(name, new JSONArray());
			}
			// Row 0 is the header. getLastRowNum is the index of the last row, so it is inclusive.
			for (int r = 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				// Empty rows are neither sent nor counted, so every column array ends up with
				// exactly rows entries.
				if (ExcelUtil.isRowNull(row)) {
					continue;
				}
				for (int i = 0; i < names.size(); i++) {
					if (names.get(i) == null) {
						continue;
					}
					String value = ExcelUtil.getCellValue(row.getCell(i));
					// An empty cell becomes JSON null to keep the values of one row at the same
					// index in every column array.
					params.getJSONArray(names.get(i)).put(value == null ? JSONObject.NULL : value);
				}
				rows++;
			}
		}
		if (rows == 0) {
			throw new NDSException("没有要导入的数据");
		}

		String fixedColumns = fields.get("fixedcolumns");
		if (Validator.isNotNull(fixedColumns)) {
			// Pairs without '=' or with an empty column id are skipped. A fixed column replaces
			// any array read from a sheet column of the same name.
			for (String pair : fixedColumns.split("&")) {
				int eq = pair.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				int columnId = Tools.getInt(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), -1);
				String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				Column col = table.getColumn(columnId);
				if (col == null) {
					throw new NDSException("fixedcolumns: not a column of " + table.getName() + ": " + columnId);
				}
				JSONArray values = new JSONArray();
				// The value is repeated once per row to match the other arrays, e.g. 3 rows and
				// "12=45" give ["45","45","45"].
				for (int i = 0; i < rows; i++) {
					values.put(value);
				}
				params.put(col.getName(), values);
			}
		}

		// "command" is put after the columns so that a column name cannot overwrite it.
		params.put("command", "Import");
		DefaultWebEvent event = AjaxUtils.createEvent(params, new DefaultEventContext(request, response));
		event.setParameter("table", table.getName());
		// Only Y, in any case, turns updating on; any other value or a missing one sends N.
		event.setParameter("update_on_unique_constraints",
				"Y".equalsIgnoreCase(fields.get("update_on_unique_constraints")) ? "Y" : "N");
		logger.debug("import {} rows of {} into {}", rows, fileItem.getName(), table.getName());

		return toCmdResult(new DefaultWebEventHelper().handleEvent(event));
	}

	/**
	 * The code defaults to 0. Any entry in restResult's errors turns the code into -1 even when
	 * the command itself returned 0, and the restResult is still sent so the caller sees which
	 * rows failed.
	 */
	private static CmdResult toCmdResult(ValueHolder vh) {
		CmdResult cmdResult = new CmdResult();
		cmdResult.setCode(Tools.getInt(vh.get("code"), 0));
		if (vh.get("message") != null) {
			cmdResult.setMessage(vh.get("message").toString());
		}
		// Import's restResult: {total, count, ids, errors}
		Object restResult = vh.get("restResult");
		if (restResult instanceof JSONObject) {
			JSONArray errors = ((JSONObject) restResult).optJSONArray("errors");
			if (errors != null && errors.length() > 0) {
				cmdResult.setCode(-1);
			}
			cmdResult.setObject(restResult);
		}
		return cmdResult;
	}

	/**
	 * title in the template -&gt; column: the titles ExcelTemplateManager writes (in the user's and
	 * the system's language), and the plain description of a reference column
	 */
	private static Map<String, Column> getTitles(Table table, Locale locale) {
		Map<String, Column> titles = new HashMap<String, Column>();
		// Only columns that can be created or edited are accepted as titles.
		List<Column> cols = table.getColumns(new int[] { Column.MASK_CREATE_EDIT }, false, Integer.MAX_VALUE);
		// The system language comes first and the user's second, so when both give the same title,
		// the user's column mapping wins. A null locale is skipped.
		Locale[] locales = new Locale[] { TableManager.getDefaultSysLocale(), locale };
		for (Locale loc : locales) {
			if (loc == null) {
				continue;
			}
			for (Column col : cols) {
				titles.put(col.getDescription(loc), col);
				Table ref = col.getReferenceTable();
				if (ref != null && ref.getAlternateKey() != null) {
					titles.put(col.getDescription(loc) + "." + ref.getAlternateKey().getDescription(loc), col);
				}
			}
		}
		return titles;
	}

	/**
	 * the column's name in the Import parameters: a reference column is filled with the alternate
	 * key of the referenced table, named "&lt;name&gt;__&lt;AK name&gt;"
	 */
	private static String getColumnName(Column col) {
		Table ref = col.getReferenceTable();
		if (ref != null && ref.getAlternateKey() != null) {
			return col.getName() + "__" + ref.getAlternateKey().getName();
		}
		return col.getName();
	}

	/**
	 * The response writer is closed, so nothing can be written after this call.
	 */
	private void writer(HttpServletResponse response, CmdResult cmdResult) throws Exception {
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=utf-8");
		PrintWriter writer = response.getWriter();
		writer.print(cmdResult.getRestResult().toString());
		writer.flush();
		writer.close();
	}
}
