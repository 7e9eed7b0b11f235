/*
 * Exports scripts generated for the selected ids into one UTF-8 SQL file in the user's web folder
 * and replies with a redirect to the Download servlet. Unlike the action and param exports,
 * writeFile hands each id straight to bs_create_single_col without a name lookup. The scripts it
 * reads back span three bs_sql_script types, column, limitgroup and limit, ordered by tag and then
 * name. escapeSpecial in this class ends each script with CRLF and optionally escapes ampersands.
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

public class ExportAdSingleColCmd extends CmdHandler
{

    @Override
    public CmdResult execute(JSONObject jsonObject) throws Exception
    {
        JSONObject extQuery = jsonObject.getJSONObject("query");
        boolean needEscape = jsonObject.optBoolean("needEscape", false);
        JSONArray ids = extQuery.optJSONArray("selection");
        if (ids.length() == 0)
        {
            // The export stops here when no id is selected.
            throw new NDSException("Please select at least one to export.");
        }
        long beginTime = System.currentTimeMillis();
        List<Integer> list = new ArrayList<>(ids.length());
        for (int i = 0; i < ids.length(); i++)
        {
            list.add(ids.getInt(i));
        }
        String folder = userWeb.getWebFolder().getAbsolutePath();
        String name = usr.getName();
        if (name == null)
        {
            name = "default";
        }
        String yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // File names are the user name, or "default", followed by __AD_SINGLE_COL__+, a 14-digit
        // timestamp and .SQL.
        String fileName = name + "__AD_SINGLE_COL__+" + yyyyMMddHHmmss + ".SQL";

        String path = folder + File.separator + fileName;
        File file = new File(path);
        writeFile(list, file, needEscape);
        String message = "window.location='" + WebUtils.getServletContext().getContextPath()
                + "/servlets/binserv/Download?filename=" + URLEncoder.encode(fileName, "UTF-8") + "&token="
                + userWeb.getSession().getId() + "';";
        int code = 4;
        JSONObject webactionObj = new JSONObject();
        webactionObj.put("code", code);
        webactionObj.put("message", message);
        CmdResult cr = new CmdResult();
        cr.setObject(webactionObj);
        // The reported time is truncated to whole seconds, so 1900 ms reads as 1.
        String msg = "导出完成(" + (System.currentTimeMillis() - beginTime) / 1000 + "秒)";
        logger.info(msg);
        cr.setMessage(msg);
        cr.setCode(0);
        return cr;
    }

    public void writeFile(List<Integer> idListList, File file, boolean needEscape)
    {
        // The delete covers exactly the three types that the final select reads, so rows from an
        // earlier export cannot end up in this file.
        String sql = " DELETE FROM bs_sql_script     WHERE type_ IN ('column',                    'limitgroup', 'limit')";
        try
        {
            QueryEngine.getInstance().executeUpdate(sql, conn);
            for (Integer integer : idListList)
            {
                List<Object> params = new ArrayList<>(0);
                params.add(integer);
                // Each id is passed as an integer, and the call receives this handler's
                // connection, the same one used by the delete and the select.
                QueryEngine.getInstance().executeStoredProcedure("bs_create_single_col", params, false, conn);
            }

            // Sorting by tag first groups the scripts by tag, and within a tag they follow NAME.
            // The outer select keeps only the script column.
            String exportContext = "select script from (\n" +
                    "SELECT   *\n" +
                    "                FROM bs_sql_script\n" +
                    "                WHERE type_ IN ('column',\n" +
                    "                                'limitgroup', 'limit')\n" +
                    "                ORDER BY tag, NAME\n" +
                    "\n" +
                    ")";
            JSONArray jsonArray = QueryEngine.getInstance().doQueryObjectArray(exportContext, new Object[]{}, conn);
            Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            for (int j = 0; j < jsonArray.length(); j++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                String script = jsonObject.getString("script".toLowerCase());
                // This calls the class's own escapeSpecial, which also supplies the line break
                // between scripts.
                fw.write(escapeSpecial(needEscape, script));
            }
            fw.flush();
            fw.close();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    private void exportAdRefTable(List<Integer> idListList) throws QueryException, JSONException
    {
        String exportRefByTableSql = "select id\n" +
                "                from ad_refbytable arf\n" +
                "               where arf.ad_table_id = ?\n" +
                "                  or arf.ad_refby_table_id = ?";
        for (Integer integer : idListList)
        {
            JSONArray jsonArray = QueryEngine.getInstance().doQueryJSONArray(exportRefByTableSql, new Object[]{integer, integer}, conn);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                int anInt = jsonArray.getInt(i);
                List<Object> params = new ArrayList<>(0);
                params.add(anInt);
                QueryEngine.getInstance().executeStoredProcedure("bs_create_adrefbytable_script", params, false, conn);
            }
        }
    }
    /**
     * Always appends CRLF, and only when needEscape is set replaces every & with the text
     * '||chr(38)||'. For example, "a&b" becomes "a'||chr(38)||'b" followed by CRLF. The &
     * character has no special meaning in Java regex outside a character class, or in a
     * replacement string, so replaceAll matches it literally.
     */
    public static  String escapeSpecial(boolean needEscape, String script){
        script = script + "\r\n";
        if (!needEscape){
            return script;
        }
        return script.replaceAll("&", "'||chr(38)||'");
    }
}
