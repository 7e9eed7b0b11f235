/*
 * Exports physical table scripts for the selected ad_table records as a downloadable SQL file and
 * returns a browser action that fetches it. execute validates the selection and names the file.
 * writeFile maps each selected record to the name of its real table when realtable_id is set, or
 * to its own name otherwise. It runs bs_create_dbtab_script per name and writes the distinct
 * 'dbtable' rows of bs_sql_script to the file. The conn, userWeb, usr and logger members are
 * inherited from CmdHandler.
 */
package com.cyrelix.nea.core.cmd.portal;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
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
import org.json.JSONObject;

/**
 * 导出 业务表和数据字典 DB_TABLE
 */
public class ExportDbTableCmd extends CmdHandler {

    @Override
    public CmdResult execute(JSONObject jsonObject) throws Exception {
        JSONObject extQuery = jsonObject.getJSONObject("query");
        // needEscape is false unless the request sets it.
        boolean needEscape = jsonObject.optBoolean("needEscape", false);

        JSONArray ids = extQuery.optJSONArray("selection");
        // An empty selection stops the command before the 'dbtable' rows are cleared.
        if (ids.length() == 0) {
            throw new NDSException("Please select at least one to export.");
        }

        long beginTime = System.currentTimeMillis();

        List<Integer> list = new ArrayList<>(ids.length());
        for (int i = 0; i < ids.length(); i++) {
            // Entries that are not integers make getInt throw and end the command.
            list.add(ids.getInt(i));
        }

        String folder = userWeb.getWebFolder().getAbsolutePath();
        String name = usr.getName();

        if (name == null) name = "default";

        String yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // With "__DB_TABLE__+" and a timestamp to the second, two exports by one user within the
        // same second write the same file.
        String fileName = name + "__DB_TABLE__+" + yyyyMMddHHmmss + ".SQL";

        /** download the SQL file to the user */
        String path = folder + File.separator + fileName;
        File file = new File(path);
        // The redirect points at this file, so it is written first; any error surfaces as a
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

        // 999 ms or less reports as 0 seconds because of integer division.
        String msg = "导出完成(" + ((System.currentTimeMillis() - beginTime) / 1000) + "秒)";
        logger.info(msg);
        cr.setMessage(msg);
        cr.setCode(0);
        return cr;
    }

    public void writeFile(List<Integer> idListList, File file, boolean needEscape) {

        // Only 'dbtable' rows are cleared, which is the single type read back below.
        String sql = " DELETE FROM bs_sql_script     WHERE type_ IN ('dbtable')";

        try {
            QueryEngine.getInstance().executeUpdate(sql, conn);

            List<String> exportTableName = new ArrayList<>(idListList.size());
            String queryTableName = "  SELECT realtable_id,name  FROM ad_table WHERE id = ?";
            String querySql2 = "SELECT name  FROM ad_table WHERE id =?";
            for (Integer integer : idListList) {
                JSONObject jsonObject = QueryEngine.getInstance().doQueryObject(queryTableName, new Object[]{integer}, conn);
                // optInt returns -999 when realtable_id is missing, null or not numeric, which
                // selects the record's own name.
                Integer realtable_id = jsonObject.optInt("realtable_id".toLowerCase(), -999);
                if (realtable_id == -999) {
                    String name = jsonObject.getString("name".toLowerCase());
                    exportTableName.add(name);
                } else {
                    // When realtable_id is set, the exported name is that of the referenced
                    // ad_table record. For example, ids 5 and 6 that both point to id 9 both
                    // resolve to id 9's name.
                    JSONObject object = QueryEngine.getInstance().doQueryObject(querySql2, new Object[]{realtable_id}, conn);
                    String tableName = object.getString("name".toLowerCase());
                    exportTableName.add(tableName);
                }
            }

            for (String s : exportTableName) {
                List<Object> params = new ArrayList<Object>(0);
                params.add(s);
                // A name that occurs twice, as in the shared-realtable case, triggers the
                // procedure twice.
                QueryEngine.getInstance().executeStoredProcedure("bs_create_dbtab_script", params, false, conn);
            }

            // DISTINCT drops rows identical in every column, for example repeated rows from the
            // double procedure call, before ordering by tag and NAME.
            String exportContext = "select script from (\n" +
                    "SELECT DISTINCT *\n" +
                    "                FROM bs_sql_script\n" +
                    "                WHERE type_ IN ('dbtable')\n" +
                    "                ORDER BY tag, NAME\n" +
                    "\n" +
                    ")";

            JSONArray jsonArray = QueryEngine.getInstance().doQueryObjectArray(exportContext, new Object[0], conn);
            Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                String script = jsonObject.getString("script".toLowerCase());
                fw.write(escapeSpecial(needEscape, script));
            }
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked to execute.
            throw new RuntimeException(e);
        }

    }


    /**
     * Unlike ExportAdTableCmd.escapeSpecial, this adds no line break, so scripts are written back
     * to back unless they carry their own terminators. When needEscape is true, each '&' becomes
     * "'||chr(38)||'", so "a&b" turns into "a'||chr(38)||'b".
     */
    public static String escapeSpecial(boolean needEscape, String script) {
        if (!needEscape) return script;
        return script.replaceAll("&", "'||chr(38)||'");
    }

}
