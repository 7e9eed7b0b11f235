/*
 * Exports dictionary-table definitions for the selected ad_table records as a downloadable SQL
 * file and returns a browser action that fetches it. execute validates the selection and names the
 * file. writeFile resolves ids to table names and runs the table and column script procedures per
 * name. exportAdRefTable then runs the reference script procedure for every ad_refbytable row
 * touching a selected table. Finally the seven script types are read back from bs_sql_script in
 * tag and NAME order. escapeSpecial is public and static and is also used by the ad_sql export
 * commands. It relies on the conn, userWeb, usr and logger members inherited from CmdHandler.
 */
package com.cyrelix.nea.core.cmd.portal;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.util.NDSException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字典表导出 SQL
 */
public class ExportAdTableCmd extends CmdHandler {

    @Override
    public CmdResult execute(JSONObject jsonObject) throws Exception {
        JSONObject extQuery = jsonObject.getJSONObject("query");
        // needEscape is optional and defaults to false.
        boolean needEscape = jsonObject.optBoolean("needEscape", false);

        JSONArray ids = extQuery.optJSONArray("selection");
        // An empty selection is rejected before the scratch rows are cleared.
        if (ids.length() == 0) {
            throw new NDSException("Please select at least one to export.");
        }

        long beginTime = System.currentTimeMillis();

        List<Integer> list = new ArrayList<>(ids.length());
        for (int i = 0; i < ids.length(); i++) {
            // A non-integer selection entry makes getInt throw and aborts the command.
            list.add(ids.getInt(i));
        }

        String folder = userWeb.getWebFolder().getAbsolutePath();
        String name = usr.getName();

        if (name == null) name = "default";

        String yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The name combines the user name, "__AD_TABLE__+", a second-resolution timestamp and
        // ".SQL", so repeated exports within one second reuse one file.
        String fileName = name + "__AD_TABLE__+" + yyyyMMddHHmmss + ".SQL";

        /** download the SQL file to the user */
        String path = folder + File.separator + fileName;
        File file = new File(path);
        // The file must exist before the download redirect is returned; failures come back as a
        // RuntimeException.
        writeFile(list, file, needEscape);
        String message = "window.location='" + WebUtils.getServletContext().getContextPath()
                + "/servlets/binserv/Download?filename=" + URLEncoder.encode(fileName, "UTF-8") + "&token=" + userWeb.getSession().getId() + "';";

        int code = 4;
        JSONObject webactionObj = new JSONObject();
        webactionObj.put("code", code);
        webactionObj.put("message", message);

        CmdResult cr = new CmdResult();
        cr.setObject(webactionObj);

        // Elapsed milliseconds are divided as integers, so 3700 ms is reported as 3 seconds.
        String msg = "导出完成(" + ((System.currentTimeMillis() - beginTime) / 1000) + "秒)";
        logger.info(msg);
        cr.setMessage(msg);
        cr.setCode(0);
        return cr;
    }

    public void writeFile(List<Integer> idListList, File file, boolean needEscape) {

        // The delete covers exactly the seven types the final query reads, so only scripts
        // produced during this run are exported.
        String sql = " DELETE FROM bs_sql_script     WHERE type_ IN ('subsystem', 'tablecategory', 'table', 'column',                    'limitgroup', 'limit','adrefbytable')";

        try {
            QueryEngine.getInstance().executeUpdate(sql, conn);

            List<String> exportTableName = new ArrayList<>(idListList.size());
            String queryTableName = "  SELECT NAME FROM ad_table WHERE id = ?";
            for (Integer integer : idListList) {
                JSONObject jsonObject = QueryEngine.getInstance().doQueryObject(queryTableName, new Object[]{integer}, conn);
                String tableName = jsonObject.getString("NAME".toLowerCase());
                exportTableName.add(tableName);
            }

            for (String s : exportTableName) {
                List<Object> params = new ArrayList<Object>(0);
                params.add(s);
                // Both procedures run for each name before the next name, and both receive the
                // handler's conn.
                QueryEngine.getInstance().executeStoredProcedure("bs_create_adtab_script", params, false, conn);
                QueryEngine.getInstance().executeStoredProcedure("bs_create_adcol_script", params, false, conn);
            }

            // 获取 ad_refbytable
            exportAdRefTable(idListList);

            // Sorting by tag first and then NAME groups the scripts by tag in the file; within a
            // tag they are ordered by name.
            String exportContext = "select script from (\n" +
                    "SELECT   *\n" +
                    "                FROM bs_sql_script\n" +
                    "                WHERE type_ IN ('subsystem', 'tablecategory', 'table', 'column',\n" +
                    "                                'limitgroup', 'limit','adrefbytable')\n" +
                    "                ORDER BY tag, NAME\n" +
                    "\n" +
                    ")";

            JSONArray jsonArray = QueryEngine.getInstance().doQueryObjectArray(exportContext, new Object[0], conn);
            Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                String script = jsonObject.getString("script".toLowerCase());
                // escapeSpecial appends a CRLF, so each script ends up on its own line.
                fw.write(escapeSpecial(needEscape, script));
            }
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Checked exceptions are wrapped so callers see a RuntimeException.
            throw new RuntimeException(e);
        }

    }

    /**
     * For each selected table id, queries ad_refbytable rows where the table is on either side and
     * calls bs_create_adrefbytable_script with each row id. A row linking two selected tables is
     * matched once per side, so its procedure runs twice.
     */
    private void exportAdRefTable(List<Integer> idListList) throws QueryException, JSONException {

        String exportRefByTableSql = "select id\n" +
                "                from ad_refbytable arf\n" +
                "               where arf.ad_table_id = ?\n" +
                "                  or arf.ad_refby_table_id = ?";

        for (Integer integer : idListList) {
            // The same id is bound to both placeholders, matching rows where it is either
            // ad_table_id or ad_refby_table_id.
            JSONArray jsonArray = QueryEngine.getInstance().doQueryJSONArray(exportRefByTableSql, new Object[]{integer, integer}, conn);

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each array element is read directly as an int row id.
                int anInt = jsonArray.getInt(i);

                List<Object> params = new ArrayList<Object>(0);
                params.add(anInt);
                QueryEngine.getInstance().executeStoredProcedure("bs_create_adrefbytable_script", params, false, conn);
            }


        }

    }

    /**
     * Appends CRLF to the script and, when needEscape is true, replaces each '&' with
     * "'||chr(38)||'", splitting a quoted SQL string around character code 38. For example, "x
     * 'a&b'" becomes "x 'a'||chr(38)||'b'" followed by CRLF. The CRLF is added first, so it is
     * present in both cases.
     */
    public static String escapeSpecial(boolean needEscape, String script) {
        script += "\r\n";
        if (!needEscape) return script;
        // Neither "&" nor the replacement contains regex or group-reference characters, so
        // replaceAll treats both literally.
        return script.replaceAll("&", "'||chr(38)||'");
    }

}
