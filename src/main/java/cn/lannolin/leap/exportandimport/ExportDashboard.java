/*
 * Writes the selected component rows to a new xlsx file in the user's web folder and returns a
 * download link to it. One ordered column list drives the header, the SELECT clause and each
 * cell's position. Each id is queried on its own, and its rows are appended below the header. The
 * workbook is written and closed before the link is built.
 */
package cn.lannolin.leap.exportandimport;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.util.NDSException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导出选中的部件(query.selection 为 d_component 的 id)为 ImportDashboard 读入的 xlsx：
 * 首行为可新增字段的描述，表写为表名，看板内部件的 label 写为部件名称(导入时按名称换成新的 id)
 */
public class ExportDashboard extends CmdHandler{

	@Override
	public CmdResult execute(JSONObject jo) throws Exception {
		JSONArray ids = jo.getJSONObject("query").optJSONArray("selection");
		// A missing or empty selection fails before any file is created.
		if (ids == null || ids.length() == 0) {
			throw new NDSException("Please select at least one to export.");
		}
		Table table = manager.getTable("D_COMPONENT");
		// Index i means the same column in al, names, the header row and each result row.
		ArrayList al = table.getColumns(new int[] { 1 }, false, Integer.MAX_VALUE);
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < al.size(); i++) {
			names.add(((Column) al.get(i)).getName());
		}
		// One query runs per selected id, with the id bound as the parameter.
		String sql = "select " + String.join(",", names) + " from " + table.getName() + " where id=?";
		// The timestamp adds fourteen digits, so exports made in different seconds get different
		// names.
		String fileName = table.getName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
		try (XSSFWorkbook wb = new XSSFWorkbook();
				FileOutputStream out = new FileOutputStream(new File(userWeb.getWebFolder(), fileName))) {
			Sheet sheet = wb.createSheet(table.getDescription(locale));
			Row header = sheet.createRow(0);
			for (int i = 0; i < al.size(); i++) {
				header.createCell(i).setCellValue(((Column) al.get(i)).getDescription(locale));
			}
			for (int r = 0; r < ids.length(); r++) {
				for (Object comp : engine.doQueryList(sql, new Object[] { ids.get(r) }, conn)) {
					List<Object> values = (List<Object>) comp;
					// With only the header present, getLastRowNum is 0, so the first data row is
					// 1. An id that matches nothing adds no row.
					Row row = sheet.createRow(sheet.getLastRowNum() + 1);
					for (int i = 0; i < names.size(); i++) {
						Object v = values.get(i);
						if (v != null && "TABLE_ID".equals(names.get(i))) {
							// If no table is found, the raw id is kept.
							Table t = manager.findTable(v);
							v = t == null ? v : t.getName();
						} else if (v != null && "PROPS".equals(names.get(i))
								&& "\u770b\u677f".equals(values.get(names.indexOf("COMPTYPE")))) {
							// Only for this component type, each embedded innerComponent that has
							// an id gets its current name as its label.
							JSONObject panel = new JSONObject(v.toString());
							JSONArray components = panel.optJSONArray("components");
							for (int k = 0; components != null && k < components.length(); k++) {
								JSONObject innerComponent = components.getJSONObject(k).optJSONObject("innerComponent");
								// A null name (no innerComponent, no id or no match) leaves the
								// label as it was.
								String name = innerComponent == null || !innerComponent.has("id") ? null : engine.doQueryString(
										"select name from d_component where id=?", new Object[] { innerComponent.get("id") }, conn);
								if (name != null) {
									innerComponent.put("label", name);
								}
							}
							v = panel.toString();
						}
						// Null values leave the cell absent rather than empty.
						if (v != null) {
							row.createCell(i).setCellValue(v.toString());
						}
					}
				}
			}
			wb.write(out);
		}
		CmdResult cr = new CmdResult();
		cr.setCode(0);
		cr.setMessage("Done");
		// The link names the file, URL-encoded, for the Download servlet under the context path.
		cr.setObject(new JSONObject().put("url", WebUtils.getServletContext().getContextPath()
				+ "/servlets/binserv/Download?filename=" + URLEncoder.encode(fileName, "UTF-8")));
		return cr;
	}

}
