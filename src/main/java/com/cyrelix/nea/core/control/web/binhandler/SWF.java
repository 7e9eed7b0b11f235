/*
 * Streams the .swf file stored beside a record's attachment, for the record's table and column
 * given by id, answering with a fixed HTML page when nothing can be sent. process picks the data
 * source from the schema parameters, looks up the table and column, checks read permission unless
 * the column opts out, then asks AttachmentManager for the attachment file and sends "<attachment
 * file path>.swf" inline. writeNotFound covers a missing table, column, objectid, attachment or
 * .swf file alike.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.control.web.AttachmentManager;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.ParamUtils;
import com.cyrelix.nea.util.Attachment;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The flash file of a PDF attachment, for the viewer Attach redirects to
 * (/nea/core/object/swfviewer.jsp?swf=/servlets/binserv/SWF?&lt;Attach's query string&gt;).
 * <p>
 * Takes Attach's parameters (schemaName or schema, table, column, objectid, version) and checks
 * read permission on the record as Attach does; sends &lt;attachment file&gt;.swf, the file Attach
 * converted the PDF into (program.swf), or the "File not found" page when there is none.
 */
public class SWF extends Attach {
	private static final String NO_ATTACH = "<html><head><title>Attachment</title></head><body><p> File not found!</body></html>";

	private static final String CONTENT_TYPE = "application/x-shockwave-flash";

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The user is read from the session, and getSession(true) creates one when the request has
		// none.
		UserWebImpl userWeb = (UserWebImpl) WebUtils.getSessionContextManager(request.getSession(true)).getActor("nea.web.authorization");

		String schema = ParamUtils.getAttributeOrParameter(request, "schemaName");
		// schemaName wins, and schema is read only when schemaName is null or empty; with neither,
		// the user's current data source stays.
		if (Validator.isNull(schema)) {
			schema = ParamUtils.getAttributeOrParameter(request, "schema");
		}
		if (schema != null) {
			if (ConfigValues.get("portal.attach.lowercase", false)) {
				schema = schema.toLowerCase();
			}
			userWeb.setDataSource(schema);
		}

		TableManager tableManager = TableManager.getInstance();
		int tableId = ParamUtils.getIntAttributeOrParameter(request, "table", -1);
		int columnId = ParamUtils.getIntAttributeOrParameter(request, "column", -1);
		int objectId = ParamUtils.getIntAttributeOrParameter(request, "objectid", -1);
		int version = ParamUtils.getIntAttributeOrParameter(request, "version", -1);
		// Only a missing table id throws; a missing or unknown column or objectid falls through to
		// the not-found page.
		if (tableId == -1) {
			throw new IllegalArgumentException("object type not set");
		}
		Table table = tableManager.getTable(tableId);
		Column col = tableManager.getColumn(columnId);
		if (table == null || col == null || objectId == -1) {
			writeNotFound(response);
			return;
		}

		// A column whose JSON props set skip_permission_check to true skips both checks below.
		if (col.getJSONProps() == null || !col.getJSONProps().optBoolean("skip_permission_check", false)) {
			if (objectExists(table, objectId, userWeb)) {
				if (!userWeb.hasObjectPermission(table.getName(), objectId, 1) && !hasExtendReadPermission(table, objectId, userWeb)) {
					throw new NDSException("@no-permission@");
				}
			} else if ((userWeb.getPermission(table.getSecurityDirectory()) & 1) != 1) {
				throw new NDSException("@no-permission@");
			}
		}

		AttachmentManager attm = (AttachmentManager) WebUtils.getServletContextManager().getActor("nea.web.AttachmentManager");
		// The attachment is looked up by "<client domain>/<schema path><real table name>/<column
		// name>", the objectid as text, and the version, which is -1 when not given.
		Attachment att = attm.getAttachmentInfo(userWeb.getClientDomain() + "/" + AttachmentManager.getSchemaPath(userWeb.getDataSource())
				+ table.getRealTableName() + "/" + col.getName(), objectId + "", version);
		// The .swf sits at the attachment file's absolute path with ".swf" appended.
		File swf = (att == null ? null : new File(attm.getAttachmentFile(att).getAbsolutePath() + ".swf"));
		if (swf == null || !swf.isFile()) {
			writeNotFound(response);
			return;
		}

		response.setContentType(CONTENT_TYPE);
		response.setContentLengthLong(swf.length());
		// The download name is the original file name plus ".swf", so the browser sees a flash
		// file name.
		response.setHeader("Content-Disposition", "inline;" + WebUtils.getContentDispositionFileName(att.getOrigFileName() + ".swf", request));
		OutputStream os = response.getOutputStream();
		Files.copy(swf.toPath(), os);
		os.flush();
	}

	/**
	 * The page goes out through the writer, with no content type set here.
	 */
	private static void writeNotFound(HttpServletResponse response) throws Exception {
		PrintWriter writer = response.getWriter();
		writer.print(NO_ATTACH);
		writer.close();
	}
}
