/*
 * Builds a downloadable SQL script for the ad_sql records a user has selected and returns a
 * browser action that starts the download. execute reads the selected ids and names the output
 * file. writeFile maps each id to its NAME and runs bs_create_adsql_script once per name. It then
 * writes every bs_sql_script row of type 'adsql' to the file in NAME order. The code relies on the
 * conn, userWeb, usr and logger members inherited from CmdHandler, and every run empties and
 * refills the same 'adsql' rows of bs_sql_script.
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

public class ExportAdSqlAllCmd extends CmdHandler {

    @Override
    public CmdResult execute(JSONObject jsonObject) throws Exception {
        JSONObject extQuery = jsonObject.getJSONObject("query");
        // needEscape defaults to false when absent, so scripts are written as returned apart from
        // the added line break.
        boolean needEscape = jsonObject.optBoolean("needEscape", false);

        JSONArray ids = extQuery.optJSONArray("selection");
        // A present but empty selection array is rejected before any database work is done or any
        // file is created.
        if (ids.length() == 0) {
            throw new NDSException("Please select at least one to export.");
        }

        long beginTime = System.currentTimeMillis();

        List<Integer> list = new ArrayList<>(ids.length());
        for (int i = 0; i < ids.length(); i++) {
            // Each selection entry must convert to an int; getInt throws a JSONException
            // otherwise, and it propagates out of execute.
            list.add(ids.getInt(i));
        }

        String folder = userWeb.getWebFolder().getAbsolutePath();
        String name = usr.getName();
        // A null user name falls back to "default" so the file name can still be built.
        if (name == null) name = "default";

        String yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The file name is the user name, the literal "__AD_SQL__+", a 14-digit timestamp to the
        // second and ".SQL". Two exports by one user within the same second produce the same name,
        // and the later write truncates the earlier file.
        String fileName = name + "__AD_SQL__+" + yyyyMMddHHmmss + ".SQL";

        /** download the SQL file to the user */
        String path = folder + File.separator + fileName;
        File file = new File(path);
        // The file must be fully written before the redirect is built, since the link points at
        // it; a failure inside writeFile surfaces as a RuntimeException and no result is returned.
        writeFile(list, file, needEscape);
        // The file name is URL-encoded so characters of the user name survive in the query string,
        // and the session id travels as the token parameter.
        String message = "window.location='" + WebUtils.getServletContext().getContextPath()
                + "/servlets/binserv/Download?filename=" + URLEncoder.encode(fileName, "UTF-8") + "&token=" + userWeb.getSession().getId() + "';";

        int code = 4;
        JSONObject webactionObj = new JSONObject();
        webactionObj.put("code", code);
        webactionObj.put("message", message);

        CmdResult cr = new CmdResult();
        cr.setObject(webactionObj);

        // Integer division truncates the elapsed time, so 2500 ms is reported as 2 seconds and
        // anything under a second as 0.
        String msg = "导出完成(" + ((System.currentTimeMillis() - beginTime) / 1000) + "秒)";
        logger.info(msg);
        cr.setMessage(msg);
        cr.setCode(0);
        return cr;
    }

    public void writeFile(List<Integer> idListList, File file, boolean needEscape) {

        // Clearing the 'adsql' rows first keeps scripts left by an earlier export out of this
        // file.
        String sql = " DELETE FROM bs_sql_script  WHERE type_ = 'adsql'";

        try {
            QueryEngine.getInstance().executeUpdate(sql, conn);

            List<String> exportTableName = new ArrayList<>(idListList.size());
            String queryTableName = "  SELECT NAME FROM ad_sql WHERE id = ?";
            // Every id is resolved to a name before the first procedure call, so a failing lookup
            // stops the export before any script is generated.
            for (Integer integer : idListList) {
                JSONObject jsonObject = QueryEngine.getInstance().doQueryObject(queryTableName, new Object[]{integer}, conn);
                String tableName = jsonObject.getString("NAME".toLowerCase());
                exportTableName.add(tableName);
            }

            for (String s : exportTableName) {
                List<Object> params = new ArrayList<Object>(0);
                params.add(s);
                // The name is the only parameter, and this overload is called without the conn
                // argument that the queries and the delete use.
                QueryEngine.getInstance().executeStoredProcedure("bs_create_adsql_script", params, false);
            }

            // The inner ORDER BY NAME fixes the order in which scripts appear in the file.
            String exportContext = "select script from ( SELECT * FROM bs_sql_script WHERE type_ = 'adsql' ORDER BY NAME )";

            JSONArray jsonArray = QueryEngine.getInstance().doQueryObjectArray(exportContext, new Object[0], conn);
            Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                String script = jsonObject.getString("script".toLowerCase());
                // The shared ExportAdTableCmd.escapeSpecial appends a CRLF to each script and
                // rewrites '&' only when needEscape is set.
                fw.write(ExportAdTableCmd.escapeSpecial(needEscape, script));
            }
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Checked exceptions from the queries and the file writing are wrapped unchecked, so
            // writeFile declares no throws clause.
            throw new RuntimeException(e);
        }

    }

}
