/*
 * Produces a downloadable SQL script for selected ad_sql records through the
 * bs_create_adsql_script_ics procedure and returns a browser action that downloads it. execute
 * validates the selection and builds a file name marked "__AD_SQL__ICS_+". writeFile resolves each
 * id to a name, calls the procedure per name, and writes the resulting 'adsql' rows of
 * bs_sql_script to the file. The conn, userWeb, usr and logger members come from CmdHandler. The
 * 'adsql' rows are the same scratch rows that other ad_sql exports clear and read.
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

public class ExportAdSqlDeltaCmd extends CmdHandler {

    @Override
    public CmdResult execute(JSONObject jsonObject) throws Exception {
        JSONObject extQuery = jsonObject.getJSONObject("query");
        // Without a needEscape flag in the request, '&' characters are left untouched in the
        // output.
        boolean needEscape = jsonObject.optBoolean("needEscape", false);

        JSONArray ids = extQuery.optJSONArray("selection");
        // An empty selection array aborts the command with an NDSException before anything is
        // deleted or written.
        if (ids.length() == 0) {
            throw new NDSException("Please select at least one to export.");
        }

        long beginTime = System.currentTimeMillis();

        List<Integer> list = new ArrayList<>(ids.length());
        for (int i = 0; i < ids.length(); i++) {
            // getInt throws if an entry cannot be read as an int, ending the command with that
            // exception.
            list.add(ids.getInt(i));
        }

        String folder = userWeb.getWebFolder().getAbsolutePath();
        String name = usr.getName();
        // Falling back to "default" keeps a null user name out of the file name.
        if (name == null) name = "default";

        String yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The 14-digit timestamp gives second resolution only; the same user exporting twice
        // within one second overwrites the first file.
        String fileName = name + "__AD_SQL__ICS_+" + yyyyMMddHHmmss + ".SQL";

        /** download the SQL file to the user */
        String path = folder + File.separator + fileName;
        File file = new File(path);
        // The download link below is only valid once this call has written the file; errors inside
        // it arrive as a RuntimeException.
        writeFile(list, file, needEscape);
        // The file name is URL-encoded for the query string and the session id is sent as the
        // token.
        String message = "window.location='" + WebUtils.getServletContext().getContextPath()
                + "/servlets/binserv/Download?filename=" + URLEncoder.encode(fileName, "UTF-8") + "&token=" + userWeb.getSession().getId() + "';";

        int code = 4;
        JSONObject webactionObj = new JSONObject();
        webactionObj.put("code", code);
        webactionObj.put("message", message);

        CmdResult cr = new CmdResult();
        cr.setObject(webactionObj);

        // Seconds are whole seconds from integer division, for example 1999 ms reports as 1.
        String msg = "导出完成(" + ((System.currentTimeMillis() - beginTime) / 1000) + "秒)";
        logger.info(msg);
        cr.setMessage(msg);
        cr.setCode(0);
        return cr;
    }

    public void writeFile(List<Integer> idListList, File file, boolean needEscape) {

        // Removing existing 'adsql' rows means the read-back below returns only rows present after
        // this run's procedure calls.
        String sql = " DELETE FROM bs_sql_script  WHERE type_ = 'adsql'";

        try {
            QueryEngine.getInstance().executeUpdate(sql, conn);

            List<String> exportTableName = new ArrayList<>(idListList.size());
            String queryTableName = "  SELECT NAME FROM ad_sql WHERE id = ?";
            // All names are looked up first; the procedure loop starts only after every id has
            // resolved.
            for (Integer integer : idListList) {
                JSONObject jsonObject = QueryEngine.getInstance().doQueryObject(queryTableName, new Object[]{integer}, conn);
                String tableName = jsonObject.getString("NAME".toLowerCase());
                exportTableName.add(tableName);
            }

            for (String s : exportTableName) {
                List<Object> params = new ArrayList<Object>(0);
                params.add(s);
                // Unlike the queries, this call does not receive conn; each name is passed as the
                // single parameter.
                QueryEngine.getInstance().executeStoredProcedure("bs_create_adsql_script_ics", params, false);
            }

            // Rows come back ordered by NAME, which is the order they are written.
            String exportContext = "select script from ( SELECT * FROM bs_sql_script WHERE type_ = 'adsql' ORDER BY NAME )";

            JSONArray jsonArray = QueryEngine.getInstance().doQueryObjectArray(exportContext, new Object[0], conn);
            Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                String script = jsonObject.getString("script".toLowerCase());
                // Each script gets a trailing CRLF, and '&' is replaced with "'||chr(38)||'" when
                // needEscape is true.
                fw.write(ExportAdTableCmd.escapeSpecial(needEscape, script));
            }
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Any checked exception is rethrown as a RuntimeException, which execute lets
            // propagate.
            throw new RuntimeException(e);
        }

    }

}
