/*
 * Exports the selected ad_param rows as a single UTF-8 SQL file in the user's web folder and
 * replies with a redirect that downloads it. execute checks and converts the selected ids, names
 * the file and delegates to writeFile. writeFile looks up each parameter's name, calls
 * bs_create_adparam_script once per name so that scripts land in bs_sql_script under type adparam,
 * and then writes those scripts in name order. The session id travels as the download token.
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

public class ExportAdParamCmd extends CmdHandler
{

    @Override
    public CmdResult execute(JSONObject jsonObject) throws Exception
    {
        JSONObject extQuery = jsonObject.getJSONObject("query");
        boolean needEscape = jsonObject.optBoolean("needEscape", false);
        JSONArray ids = extQuery.optJSONArray("selection");
        // Nothing is deleted or written when the selection array is empty.
        if (ids.length() == 0)
        {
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
        // File names combine the user name, or "default" when it is null, with __AD_PARAM__+, a
        // timestamp to the second, and .SQL.
        String fileName = name + "__AD_PARAM__+" + yyyyMMddHHmmss + ".SQL";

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
        // Duration is whole seconds by integer division; for example, 999 ms shows as 0.
        String msg = "导出完成(" + (System.currentTimeMillis() - beginTime) / 1000 + "秒)";
        logger.info(msg);
        cr.setMessage(msg);
        cr.setCode(0);
        return cr;
    }

    public void writeFile(List<Integer> idListList, File file, boolean needEscape)
    {
        String sql = " DELETE FROM bs_sql_script "
                + " WHERE type_ = 'adparam'";
        try
        {
            // Removing all adparam rows up front keeps scripts from earlier exports out of this
            // file, because the select below reads every row of that type.
            QueryEngine.getInstance().executeUpdate(sql, conn);
            List<String> exportTableName = new ArrayList<>(idListList.size());
            String queryTableName = "  SELECT NAME FROM ad_param WHERE id = ?";
            for (Integer integer : idListList)
            {
                JSONObject jsonObject = QueryEngine.getInstance().doQueryObject(queryTableName, new Object[]{integer}, conn);
                // Keys in the query result are lowercase, hence the lookup of "name".
                String tableName = jsonObject.getString("NAME".toLowerCase());
                exportTableName.add(tableName);
            }
            for (String s : exportTableName)
            {
                List<Object> params = new ArrayList<>(0);
                params.add(s);
                // The procedure gets the parameter name, not its id, and is expected to add the
                // rows that the select below reads.
                QueryEngine.getInstance().executeStoredProcedure("bs_create_adparam_script", params, false);
            }
            String exportContext = "select script from ( "
                    + "SELECT * FROM bs_sql_script WHERE type_ = 'adparam' ORDER BY NAME )";
            JSONArray jsonArray = QueryEngine.getInstance().doQueryObjectArray(exportContext, new Object[]{}, conn);
            Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            for (int j = 0; j < jsonArray.length(); j++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                String script = jsonObject.getString("script".toLowerCase());
                // The select orders by NAME, and each script goes through
                // ExportAdTableCmd.escapeSpecial together with needEscape before it is written.
                fw.write(ExportAdTableCmd.escapeSpecial(needEscape, script));
            }
            fw.flush();
            fw.close();
        }
        catch (Exception e)
        {
            // Failures surface as RuntimeException wrapping the cause, and no download reply is
            // produced.
            throw new RuntimeException(e);
        }
    }
}
