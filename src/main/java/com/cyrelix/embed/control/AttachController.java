/*
 * Serves stored attachments over HTTP. Six GET routes differ in two ways: the schema comes from
 * the path or from a query parameter, and the attachment is addressed by a time value, by object
 * id, or by object id plus version. All of them call attachDo, with -1 marking an absent id,
 * version or time. attachDo switches the user's data source, checks table or record permissions,
 * bumps a per-record download counter, and locates the attachment through the servlet-context
 * AttachmentManager. It then streams the file with writeFile, hands it to FileDownload, or, for a
 * PDF in a column flagged swf, converts it once with an external program and redirects to a viewer
 * page. When nothing can be found, a fixed HTML page is written instead.
 */
package com.cyrelix.embed.control;

import com.cyrelix.nea.core.control.util.FileDownload;
import com.cyrelix.nea.core.control.web.AttachmentManager;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.control.web.filter.CustomerHttpSessionFilter;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryResult;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Filter;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.Attachment;
import com.cyrelix.nea.util.CommandExecuter;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import io.swagger.annotations.Api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Clob;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapped under /Attach. Every route declares params = "token", so Spring matches a request only
 * when a token parameter is present. The handlers keep no per-request state in fields; each
 * request goes through its own attachDo call.
 */
@Api(tags = "Attach资源")
@RestController
@RequestMapping("/Attach")
public class AttachController {

    private static final Logger log = LoggerFactory.getLogger(AttachController.class);

    /**
     * Body written when no attachment record is found, or when the request carries neither a
     * positive time nor an object id. It is printed through the response writer without setting a
     * content type.
     */
    private final static String NO_ATTACH = "<html><head><title>Attachment</title></head><body><p> File not found!</body></html>";

    /**
     * Time-addressed download with the schema in the path. objectId and version reach attachDo as
     * -1, so only the time branch can serve it, and a t of zero or less falls through to the
     * not-found page.
     */
    @GetMapping(value = "/schema/{schema}/table/{table}/column/{column}/t/{t}/f/{f}", params = "token")
    public void download(HttpServletRequest request,
                         HttpServletResponse response,
                         @PathVariable("schema") String schema,
                         @PathVariable("table") int tableId,
                         @PathVariable("column") int columnId,
                         @PathVariable("t") long t,
                         @PathVariable("f") String f,
                         @RequestParam(value = "token", defaultValue = "") String token) throws Exception {

        // Logged before any permission check, so requests that are later denied are logged as
        // well.
        log.debug("download attachment: schema={},table={},column={},t={},f={}",
                new Object[]{schema, tableId, columnId, t, f});
        attachDo(request, response, schema, tableId, columnId, -1, -1, t, f);
    }

    /**
     * Record-addressed download for one version. time is -1, so attachDo takes the object branch
     * and passes this version to the attachment lookup.
     */
    @GetMapping(value = "/schema/{schema}/table/{table}/column/{column}/id/{id}/v/{v}/f/{f}", params = "token")
    public void downloadWithObjectVersion(HttpServletRequest request,
                                          HttpServletResponse response,
                                          @PathVariable("schema") String schema,
                                          @PathVariable("table") int tableId,
                                          @PathVariable("column") int columnId,
                                          @PathVariable("id") int objectId,
                                          @PathVariable("v") int version,
                                          @PathVariable("f") String f,
                                          @RequestParam(value = "token", defaultValue = "") String token) throws Exception {

        log.debug("download attachment: schema={},table={},column={},objectId={},v={},f={}",
                new Object[]{schema, tableId, columnId, objectId, version, f});
        attachDo(request, response, schema, tableId, columnId, objectId, version, -1, f);
    }

    /**
     * Record-addressed download without a version. attachDo receives -1 for both version and time,
     * and that -1 version is passed unchanged to getAttachmentInfo.
     */
    @GetMapping(value = "/schema/{schema}/table/{table}/column/{column}/id/{id}/f/{f}", params = "token")
    public void downloadWithObject(HttpServletRequest request,
                                   HttpServletResponse response,
                                   @PathVariable("schema") String schema,
                                   @PathVariable("table") int tableId,
                                   @PathVariable("column") int columnId,
                                   @PathVariable("id") int objectId,
                                   @PathVariable("f") String f,
                                   @RequestParam(value = "token", defaultValue = "") String token) throws Exception {

        log.debug("download attachment: schema={},table={},column={},objectId={},f={}",
                new Object[]{schema, tableId, columnId, objectId, f});
        attachDo(request, response, schema, tableId, columnId, objectId, -1, -1, f);
    }

    /**
     * Same as download, except that the schema is an optional query parameter. When it is absent,
     * the empty default makes attachDo keep the data source already set on the user.
     */
    @GetMapping(value = "/table/{table}/column/{column}/t/{t}/f/{f}", params = "token")
    public void downloadNoSchema(HttpServletRequest request,
                                 HttpServletResponse response,
                                 @PathVariable("table") int tableId,
                                 @PathVariable("column") int columnId,
                                 @PathVariable("t") long t,
                                 @PathVariable("f") String f,
                                 @RequestParam(value = "schema", defaultValue = "") String schema,
                                 @RequestParam(value = "token", defaultValue = "") String token) throws Exception {

        log.debug("download attachment: schema={},table={},column={},t={},f={}",
                new Object[]{schema, tableId, columnId, t, f});
        attachDo(request, response, schema, tableId, columnId, -1, -1, t, f);
    }

    /**
     * Versioned record download with the schema taken from the query string; an empty schema
     * leaves the current data source in place.
     */
    @GetMapping(value = "/table/{table}/column/{column}/id/{id}/v/{v}/f/{f}", params = "token")
    public void downloadWithObjectVersionNoSchema(HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  @PathVariable("table") int tableId,
                                                  @PathVariable("column") int columnId,
                                                  @PathVariable("id") int objectId,
                                                  @PathVariable("v") int version,
                                                  @PathVariable("f") String f,
                                                  @RequestParam(value = "schema", defaultValue = "") String schema,
                                                  @RequestParam(value = "token", defaultValue = "") String token) throws Exception {

        log.debug("download attachment: schema={},table={},column={},objectId={},v={},f={}",
                new Object[]{schema, tableId, columnId, objectId, version, f});
        attachDo(request, response, schema, tableId, columnId, objectId, version, -1, f);
    }

    /**
     * Unversioned record download with the schema taken from the query string; both version and
     * time are sent as -1.
     */
    @GetMapping(value = "/table/{table}/column/{column}/id/{id}/f/{f}", params = "token")
    public void downloadWithObjectNoSchema(HttpServletRequest request,
                                           HttpServletResponse response,
                                           @PathVariable("table") int tableId,
                                           @PathVariable("column") int columnId,
                                           @PathVariable("id") int objectId,
                                           @PathVariable("f") String f,
                                           @RequestParam(value = "schema", defaultValue = "") String schema,
                                           @RequestParam(value = "token", defaultValue = "") String token) throws Exception {

        log.debug("download attachment: schema={},table={},column={},objectId={},f={}",
                new Object[]{schema, tableId, columnId, objectId, f});
        attachDo(request, response, schema, tableId, columnId, objectId, -1, -1, f);
    }

    /**
     * Chooses a branch from the markers: a positive time wins over any object id, then an object
     * id other than -1 is used, and otherwise the not-found page is written. The session filter
     * must already have bound a UserWebImpl, and columnId must resolve in TableManager, since col
     * is dereferenced in both serving branches.
     */
    private void attachDo(HttpServletRequest request, HttpServletResponse response,
                          String schema, int tableId,
                          int columnId, int objectId, int version, long time,
                          String f) throws Exception {
        // Taken from the session filter for this request. setDataSource below changes this user
        // object, so the later getDataSource call that builds the object-branch attachment path
        // sees the new schema.
        UserWebImpl userWeb = CustomerHttpSessionFilter.getUserWeb();
        if (StringUtils.hasText(schema)) {
            // With portal.attach.lowercase enabled, a schema such as SALES is set as sales. The
            // default is false, which keeps the case as sent.
            if (ConfigValues.get("portal.attach.lowercase", false)) {
                schema = schema.toLowerCase();
            }
            userWeb.setDataSource(schema);
        }
        TableManager tableManager = TableManager.getInstance();
        // -1 is the only table id rejected here; any other value goes straight to TableManager.
        if (tableId == -1) {
            throw new IllegalArgumentException("object type not set");
        }
        Table table = tableManager.getTable(tableId);
        Column col = tableManager.getColumn(columnId);
        // Optional s parameter used as a file-name prefix. For example, s=200 with stored file
        // a.jpg makes the code look for 200_a.jpg in the same folder.
        String size = request.getParameter("s");

        // Time branch: no record is named, so only the table permission is checked, unless the
        // column sets skip_permission_check. The test requires the lowest bit, so a permission
        // value of 5 passes and 4 fails.
        if (time > 0) {
            if (shouldCheckColumnPermission(col) && (userWeb.getPermission(table.getSecurityDirectory()) & 1) != 1) {
                throw new NDSException("@no-permission@");
            }
            AttachmentManager attm = (AttachmentManager) WebUtils.getServletContextManager()
                    .getActor("nea.web.AttachmentManager");
            // The folder is derived from user, table, column and time, and the time as a string is
            // the key inside it. On the routes that reach this branch, version is always -1.
            String attachParent = attm.getTimeFolderParent(userWeb, table, col, time);
            Attachment att = attm.getAttachmentInfo(attachParent, String.valueOf(time), version);
            if (att != null) {
                // Every time-addressed route passes -1 as objectId, so these downloads are counted
                // under record_id -1 for the column.
                countDownloadTimes(userWeb, col, objectId);
                // Starts as the stored size and is replaced by the variant file's length when a
                // variant is served.
                int contentLength = (int) att.getSize();
                String fileName = att.getOrigFileName();
                InputStream is = null;
                File file = attm.getAttachmentFile(att);
                if (col.getDisplaySetting().getObjectType() == 9 && Validator.isNotNull(size)) {
                    // resized image variant is stored next to the original with the size as prefix
                    File sizeFile = new File(file.getParent() + File.separator + size + "_" + file.getName());
                    // The canonical-path test keeps the variant inside the original's folder. A
                    // size such as ../x resolves elsewhere and, like a missing variant, falls back
                    // to the stored attachment data.
                    if (!sizeFile.exists() || !isWithinFolder(file.getParentFile(), sizeFile)) {
                        is = attm.getAttachmentData(att);
                    } else {
                        is = new FileInputStream(sizeFile);
                        contentLength = (int) sizeFile.length();
                    }
                    writeFile(fileName, att.getExtension(), contentLength, is, request, response);
                } else {

                    // Other object types, or no size: the candidate name is built from the
                    // original upload name, not from the stored file name the type 9 branch
                    // prefixes.
                    String destSize = "";
                    if (Validator.isNotNull(size)) {
                        destSize = file.getParent() + File.separator + size + "_" + fileName;
                    } else {
                        destSize = file.getParent() + File.separator + fileName;
                    }
                    File destFile = new File(destSize);
                    // If that name is missing or resolves outside the folder, the manager locates
                    // the stored file instead. Either way, the download name given below stays the
                    // original upload name.
                    if (!destFile.exists() || !isWithinFolder(file.getParentFile(), destFile)) {
                        File attDir = attm.findAttachmentDir(att);
                        destFile = attm.findFile(attDir, att);
                    }
                    writeFileWithMoreContentType(request, response, destFile, fileName);
                }
                // Only the type 9 path opens a stream. writeFile does not close its input, so it
                // is closed here after the response has been written.
                if (null != is) {
                    is.close();
                }
            } else {
                // No attachment record exists for this time, so the fixed HTML page is returned
                // with the default status.
                PrintWriter writer = response.getWriter();
                writer.print(NO_ATTACH);
                writer.close();
            }
        } else if (objectId != -1) {
            // Object branch, reached only when time is not positive. If the record is found by the
            // user's query, object permission bit 1 or hasExtendReadPermission must succeed. If it
            // is not found, table permission bit 1 is required, as in the time branch.
            if (shouldCheckColumnPermission(col)) {
                boolean isObjectExists = objectExists(table, objectId, userWeb);
                if (isObjectExists) {
                    if (!userWeb.hasObjectPermission(table.getName(), objectId, 1) && !hasExtendReadPermission(table,
                            objectId, userWeb)) {
                        throw new NDSException("@no-permission@");
                    }
                } else {
                    int tablePermission = userWeb.getPermission(table.getSecurityDirectory());
                    if ((tablePermission & 1) != 1) {
                        throw new NDSException("@no-permission@");
                    }
                }
            }
            // Counted after the permission checks but before the attachment lookup, so a request
            // for a record with no attachment still raises the count.
            countDownloadTimes(userWeb, col, objectId);
            AttachmentManager attm = (AttachmentManager) WebUtils.getServletContextManager()
                    .getActor("nea.web.AttachmentManager");
            // The folder is client domain, slash, schema path of the current data source, real
            // table name, slash, column name. The record id as a string is the key, and the
            // version is passed through.
            Attachment att = attm.getAttachmentInfo(userWeb.getClientDomain() + "/"
                            + AttachmentManager.getSchemaPath(userWeb.getDataSource()) + table.getRealTableName() + "/" + col.getName(), objectId + "",
                    version);
            if (att != null) {
                // Taken only when the column's swf JSON property is exactly Boolean true and the
                // extension is pdf, in any case.
                if (Boolean.TRUE.equals(col.getJSONProp("swf"))
                        && "pdf".equalsIgnoreCase(att.getExtension())) {
                    String filePath = attm.getAttachmentFile(att).getAbsolutePath();
                    File file = new File(attm.getAttachmentFile(att).getAbsolutePath() + ".swf");
                    // Converts at most once per attachment: an existing .swf beside the file is
                    // reused. The command's log goes to the .swf path plus .log.
                    if (!file.exists()) {
                        CommandExecuter cmd = new CommandExecuter(file.getAbsolutePath() + ".log");
                        // program.swf overrides the converter path; otherwise bin/pdf2swf under
                        // dir.nea.root is used.
                        String exeFile = ConfigValues.get("program.swf", ConfigValues.get("dir.nea.root")
                                + "/bin/pdf2swf");
                        // On Windows both paths are wrapped in double quotes, so a path with
                        // spaces stays one argument; elsewhere they are passed unquoted.
                        if (SystemUtils.IS_OS_WINDOWS) {
                            cmd.run(exeFile + " -f -G -t -T 9 " + "\"" + filePath + "\"" + " -o " + "\""
                                    + filePath + ".swf" + "\"");
                        } else {
                            cmd.run(exeFile + " -f -G -t -T 9 " + filePath + " -o " + filePath + ".swf");
                        }
                    }
                    // The redirect is sent whatever the converter produced. The request's query
                    // string is carried into the SWF servlet URL, which is then URL-encoded as the
                    // viewer's swf parameter.
                    String url = "/servlets/binserv/SWF?" + request.getQueryString();
                    response.sendRedirect("/nea/core/object/swfviewer.jsp?swf=" + URLEncoder.encode(url, "UTF-8"));
                } else {
                    int contentLength = (int) att.getSize();
                    String fileName = att.getOrigFileName();
                    InputStream is = null;
                    File file = attm.getAttachmentFile(att);
                    if (col.getDisplaySetting().getObjectType() == 9 && Validator.isNotNull(size)) {
                        File sizeFile = new File(file.getParent() + File.separator + size + "_" + file.getName());
                        if (!sizeFile.exists() || !isWithinFolder(file.getParentFile(), sizeFile)) {
                            is = attm.getAttachmentData(att);
                        } else {
                            is = new FileInputStream(sizeFile);
                            contentLength = (int) sizeFile.length();
                        }
                        writeFile(fileName, att.getExtension(), contentLength, is, request, response);
                    } else {

                        String destSize = "";
                        if (Validator.isNotNull(size)) {
                            destSize = file.getParent() + File.separator + size + "_" + fileName;
                        } else {
                            destSize = file.getParent() + File.separator + fileName;
                        }
                        File destFile = new File(destSize);
                        // Read before the fallback below, so the download name keeps the size
                        // prefix, such as 200_report.pdf, even when the manager's file is served
                        // instead.
                        String downloadFileName = destFile.getName();
                        if (!destFile.exists() || !isWithinFolder(file.getParentFile(), destFile)) {
                            File attDir = attm.findAttachmentDir(att);
                            destFile = attm.findFile(attDir, att);
                        }
                        writeFileWithMoreContentType(request, response, destFile, downloadFileName);
                    }
                    if (is != null) {
                        is.close();
                    }
                }
            } else {
                PrintWriter writer = response.getWriter();
                writer.print(NO_ATTACH);
                writer.close();
            }

            return;
        } else {
            // Neither a positive time nor an object id was given.
            PrintWriter writer = response.getWriter();
            writer.print(NO_ATTACH);
            writer.close();
        }
    }

    /**
     * Grants access by one of three checks, tried in order. First, the table's user_read_column
     * may reference USERS and hold the current user. Second, that column may hold a filter over
     * users that the current user satisfies. Third, when the table has any au_process row, the
     * user may be linked through au_pi_user to an au_phaseinstance row for this table and record.
     */
    protected boolean hasExtendReadPermission(Table table, int objectId, UserWebImpl userWeb) throws Exception {
        QueryEngine engine = QueryEngine.getInstance();
        String col = (String) table.getJSONProp("user_read_column");
        if (Validator.isNotNull(col)) {
            Column column = table.getColumn(col);
            if (column != null) {
                // Direct USERS reference: the column value for the record is read as an int and
                // compared with the current user id. A mismatch falls through to the process check
                // below.
                if (column.getReferenceTable() != null
                        && column.getReferenceTable().getName().equals("USERS")) {
                    int userId = QueryEngine.getInstance()
                            .doQueryInt(
                                    "select " + column.getName() + " from " + table.getName() + " "
                                            + table.getRealTableName() + " where id=?",
                                    new Object[]{objectId});
                    if (userId == userWeb.getUserId())
                        return true;
                } else {
                    Properties props = column.getProperties();
                    // Object type 12 with a table property of USERS, compared case-insensitively:
                    // the column holds filter text over users. The result is returned here and
                    // does not fall through to the process check.
                    if (props != null && column.getDisplaySetting().getObjectType() == 12) {
                        String tbName = props.getProperty("table");
                        if ("USERS".equalsIgnoreCase(tbName)) {
                            Table userTable = TableManager.getInstance().getTable("users");
                            Object obj = engine.doQueryOne(
                                    "select " + column.getName() + " from " + table.getName() + " "
                                            + table.getRealTableName() + " where id=?",
                                    new Object[]{objectId});
                            // A null value means no filter is stored, so access is granted.
                            if (obj != null) {
                                String value;
                                // A Clob is read whole, starting at position 1. Any type other
                                // than Clob or String raises an exception instead of a plain
                                // denial.
                                if (obj instanceof Clob) {
                                    value = ((Clob) obj).getSubString(1, (int) ((Clob) obj).length());
                                } else if (obj instanceof String) {
                                    value = (String) obj;
                                } else {
                                    throw new NDSException("Unsupported value for user read checking:"
                                            + table + "." + column + " of record id=" + objectId);
                                }
                                QueryRequestImpl query = engine.createRequest(userWeb.getSession());
                                query.setMainTable(userTable.getId());
                                query.addSelection(userTable.getPrimaryKey().getId());
                                // The count query keeps the current user's row only if it matches
                                // both primary key equal to the user id and the stored filter.
                                // Exactly one matching row grants access.
                                Expression expr = new Expression(new ColumnLink(
                                        new int[]{userTable.getPrimaryKey().getId()}), "=" + userWeb.getUserId(), null);
                                Filter fo = Filter.parse(value);
                                expr = expr.combine(fo.getExprObject(), Expression.SQL_AND);
                                query.addParam(expr);
                                // No bind parameters are passed, because the user id is written
                                // into the expression's condition text.
                                Object[] params = null;
                                int cnt = engine.doQueryInt(query.toCountSQL(), params);
                                return cnt == 1;
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Only tables that have at least one au_process row are checked for a phase-instance link.
        int cnt = engine.doQueryInt("select count(*) from au_process where ad_table_id=? ",
                new Object[]{table.getId()});
        if (cnt > 0) {
            // rownum<2 limits the match to one row, so cnt is 0 or 1.
            cnt = engine.doQueryInt("select count(*) from au_pi_user u, au_phaseinstance pi where u.ad_user_id=? and pi.ad_table_id=? and pi.record_id=? and u.au_pi_id=pi.id and rownum<2",
                    new Object[]{userWeb.getUserId(), table.getId(), objectId});
            if (cnt > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries the table's primary key equal to objectId through the user's session, so the answer
     * reflects what that session's query returns. The SQL is logged at debug level after
     * execution.
     */
    protected boolean objectExists(Table table, int objectId, UserWebImpl userWeb) throws Exception {
        QueryRequestImpl query = QueryEngine.getInstance().createRequest(userWeb.getSession());
        query.setMainTable(table.getId());
        query.addSelection(table.getPrimaryKey().getId());
        Expression expr = new Expression();
        expr.setColumnLink(table.getName() + "." + table.getPrimaryKey().getName());
        expr.setCondition("=" + objectId);
        expr.setDescription("(" + table + ".ID=" + objectId + ")");
        query.addParam(expr);
        QueryResult result = QueryEngine.getInstance().doQuery(query);
        log.debug(query.toSQL());
        return result.getTotalRowCount() > 0;
    }

    /**
     * Adds one to the counter row for table, column and record, and inserts a row with cnt 1 when
     * the update touches nothing. It is skipped when u_attach_cnt is not a known table. Any
     * Throwable is logged and swallowed, so counting cannot abort the download.
     */
    protected void countDownloadTimes(UserWebImpl userWeb, Column column, int objectId) {
        try {
            TableManager tableManager = TableManager.getInstance();
            Table cdt = tableManager.getTable("u_attach_cnt");
            if (cdt != null) {
                // nvl treats a null cnt as 0, so a row whose cnt is unset becomes 1.
                int cnt = QueryEngine
                        .getInstance()
                        .executeUpdate(
                                "update u_attach_cnt set cnt=nvl(cnt,0)+1 where table_id=? and column_id=? and record_id=?",
                                new Object[]{column.getTable().getId(), column.getId(), objectId});
                if (cnt == 0) {
                    QueryEngine
                            .getInstance()
                            .executeUpdate(
                                    "insert into u_attach_cnt(id,table_id,column_id,record_id,cnt) values (get_sequences('u_attach_cnt'),?,?,?,1)",
                                    new Object[]{column.getTable().getId(), column.getId(), objectId});
                }
            }
        } catch (Throwable tx) {
            log.error("fail to count download times:", tx);
        }
    }

    /**
     * Compares canonical paths, which resolve . and .. segments. For example, folder /data/a with
     * candidate /data/a/../b/x gives /data/b/x and false. The appended separator keeps /data/a
     * from accepting /data/ab/x, and the folder itself does not count as inside. A null folder,
     * meaning the file has no parent, yields false.
     */
    private static boolean isWithinFolder(File folder, File candidate) throws IOException {
        if (folder == null) {
            return false;
        }
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return candidate.getCanonicalPath().startsWith(base);
    }

    /**
     * Permission checks are on by default. Only a column JSON property skip_permission_check set
     * to true turns them off.
     */
    private boolean shouldCheckColumnPermission(Column col) throws Exception {
        if (col.getJSONProps() != null && col.getJSONProps().optBoolean("skip_permission_check", false)) {
            return false;
        }
        return true;
    }

    /**
     * Streams is to the response in 8 KiB chunks. Before that it sets the content type from the
     * extension (application/octetstream when unknown) with a GBK charset suffix, the given
     * length, and an inline Content-Disposition built by WebUtils. It closes the output stream but
     * leaves is for the caller to close.
     */
    public static void writeFile(String fileName, String extension, int contentLength, InputStream is,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        String ct = Tools.getContentType(extension, "application/octetstream");
        response.setContentType(ct + ";" + " charset=GBK");

        response.setContentLength(contentLength);
        response.setHeader("Content-Disposition", "inline;" + WebUtils.getContentDispositionFileName(fileName, request));
        ServletOutputStream os = response.getOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        os.flush();
        os.close();
    }

    /**
     * Leaves the whole response, headers included, to FileDownload with the true flag and the
     * given names. Both callers pass exactly one name, the name to show for the download.
     */
    public void writeFileWithMoreContentType(HttpServletRequest request, HttpServletResponse response, File file, String... fileNames)
            throws Exception {
        FileDownload fileDownload = new FileDownload();
        fileDownload.processRequest(request, response, true, file, fileNames);

    }
}
