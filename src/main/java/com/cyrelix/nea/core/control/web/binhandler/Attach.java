/*
 * Serves a stored attachment file to the logged-in web user as a BinaryHandler. process reads the
 * table, column, objectid and version parameters, plus an optional upload time "t" and a size
 * prefix "s", and checks read permission. The "t" branch uses a table-level check. The objectid
 * branch uses a record-level check, falling back to the table if the record is gone, with
 * hasExtendReadPermission as a further route. It then gets the Attachment from the shared
 * AttachmentManager actor, bumps the download counter and streams either a size-prefixed variant
 * or the stored file. A PDF in a column marked "swf" is converted and redirected to a viewer. When
 * nothing matches, it writes the NO_ATTACH page.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.control.util.FileDownload;
import com.cyrelix.nea.core.control.web.AttachmentManager;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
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
import com.cyrelix.nea.core.util.ParamUtils;
import com.cyrelix.nea.util.Attachment;
import com.cyrelix.nea.util.Base64;
import com.cyrelix.nea.util.CommandExecuter;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Clob;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get the uploaded attachment from portal
 * it could be identified by:
 * 1. ID and Object ID, object type
 */
@Deprecated
public class Attach implements BinaryHandler{
	private static final Logger log = LoggerFactory.getLogger(Attach.class);
	/**
	 * Sent as plain output whenever no attachment is found, or when the request carries neither a
	 * positive "t" nor an objectid.
	 */
	private static final String NO_ATTACH = "<html><head><title>Attachment</title></head><body><p> File not found!</body></html>";
	
	public void init(ServletContext context){

	}

	/**
	 * returns whether the object exists
	 * objectid is int
	 */
	protected boolean objectExists(Table table, int objectId, UserWebImpl userWeb) throws Exception {
		// Selects only the primary key with an equality condition on objectId, so any row returned
		// proves the record exists. process uses the answer to choose between object permission
		// and table permission.
		QueryRequestImpl query = QueryEngine.getInstance().createRequest(userWeb.getSession());
		query.setMainTable(table.getId());
		query.addSelection(table.getPrimaryKey().getId());

		// construct a query for the id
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
	 * Grants read access through one of three routes. First, a user_read_column that references
	 * USERS and holds the caller's id. Second, a column of display object type 12 that stores a
	 * filter on USERS which the caller's row must satisfy. Third, on tables with workflow
	 * processes, an assignment of the caller to a phase instance of this record. Otherwise it
	 * returns false.
	 */
	protected boolean hasExtendReadPermission(Table table, int objectId,
			UserWebImpl userWeb) throws Exception {
		QueryEngine engine = QueryEngine.getInstance();
		String col = (String)table.getJSONProp("user_read_column");
		if (Validator.isNotNull(col)) {
			Column column = table.getColumn(col);
			if (column != null) {
				if (column.getReferenceTable()!=null && column.getReferenceTable().getName().equals("USERS")) {
					// The column value is read for the single record and compared with the
					// caller's user id.
					int userId = QueryEngine.getInstance().doQueryInt("select "+column.getName()+" from "+table.getName()+" "+table.getRealTableName()+" where id=?",new Object[]{objectId});
					if (userId==userWeb.getUserId()) {
						return true;
					}
				} else { //the column holds a filter on table USERS
					Properties props = column.getProperties();
					if (props!=null && column.getDisplaySetting().getObjectType()==12) {
						String tbName = props.getProperty("table");
						if ("USERS".equalsIgnoreCase(tbName)) {
							Table userTable = TableManager.getInstance().getTable("users");
							Object obj = engine.doQueryOne("select "+column.getName()+" from "+table.getName()+" "+table.getRealTableName()+" where id=?",new Object[]{objectId});
							// A record with no stored filter in this column grants read access.
							if (obj==null) {
								return true;
							}
							
							String value;
							if (obj instanceof Clob) {
								// Clob positions start at 1, so this reads the whole text.
								value = ((Clob)obj).getSubString(1,(int)((Clob)obj).length());
							} else if (obj instanceof String) {
								value = (String)obj;
							}  else {
								throw new NDSException("Unsupported value for user read checking:"+table+"."+column+" of record id="+objectId);
							}
							
							QueryRequestImpl query = engine.createRequest(userWeb.getSession());
							query.setMainTable(userTable.getId());
							query.addSelection(userTable.getPrimaryKey().getId());
					
							// Restricting USERS to the caller's own key and ANDing the parsed
							// filter means a count of exactly 1 says the caller matches the
							// filter.
							Expression expr = new Expression(new ColumnLink(new int[]{userTable.getPrimaryKey().getId()}), "="+userWeb.getUserId(), null);
							Filter fo = Filter.parse(value);
							expr = expr.combine(fo.getExprObject(), Expression.SQL_AND);
							query.addParam(expr);
							Object[] params = null;
							int cnt = engine.doQueryInt(query.toCountSQL(), params);
							return cnt == 1;
						}
					}
				}
			}
		}
		
		// The phase-instance lookup runs only when the table has at least one au_process row;
		// rownum<2 stops the count after the first match.
		int cnt = engine.doQueryInt("select count(*) from au_process where ad_table_id=? ",new Object[]{table.getId()});
		if (cnt>0) {
			cnt = engine.doQueryInt("select count(*) from au_pi_user u, au_phaseinstance pi where u.ad_user_id=? and pi.ad_table_id=? and pi.record_id=? and u.au_pi_id=pi.id and rownum<2",new Object[]{userWeb.getUserId(), table.getId(), objectId});
			if (cnt>0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Derives the content type from the extension, falling back to "application/octetstream", and
	 * sends the file inline. It copies the stream in 8 KB chunks and closes the response output
	 * stream but not is, so the caller must close is. BThumb also uses this method.
	 */
	public static void writeFile(String fileName,String extension, int contentLength, InputStream is,
        HttpServletRequest request,HttpServletResponse response)
        throws Exception{
		String ct = Tools.getContentType(extension,"application/octetstream");
	  response.setContentType(ct + "; charset=GBK");
	  response.setContentLength(contentLength);
      response.setHeader("Content-Disposition","inline;"+WebUtils.getContentDispositionFileName(fileName,request));
	  int bInt;
	  ServletOutputStream os = response.getOutputStream();
	  byte[] b = new byte[8192];
	  while ((bInt = is.read(b,0,b.length)) != -1){
		os.write(b,0,bInt);
	  }
	  os.flush();
	  os.close();
	}

	public void writeFileWithMoreContentType(HttpServletRequest request,
			HttpServletResponse response, File srcFile,  String... destFileNames) throws Exception {
		// Delegates content type, headers and streaming to FileDownload, passing srcFile and the
		// name(s) the client should see.
		FileDownload fileDownload = new FileDownload();
		fileDownload.processRequest(request, response, true, srcFile, destFileNames);
	}

	/**
	 * Does an update, then an insert: it increments the counter for this table, column and record,
	 * and inserts a row with cnt=1 only when the update touched no row. nvl makes a null counter
	 * count as 0.
	 */
	protected void countDownloadTimes(UserWebImpl userWeb, Column column, int objectId){
		try{
			TableManager tableManager = TableManager.getInstance();
			Table cdt = tableManager.getTable("u_attach_cnt");
			// skip download counter if the table u_attach_cnt is missing
			if (cdt!=null) {
				int cnt = QueryEngine.getInstance().executeUpdate("update u_attach_cnt set cnt=nvl(cnt,0)+1 where table_id=? and column_id=? and record_id=?", new Object[]{column.getTable().getId(), column.getId(), objectId});
				if (cnt==0) {
					QueryEngine.getInstance().executeUpdate("insert into u_attach_cnt(id,table_id,column_id,record_id,cnt) values (get_sequences('u_attach_cnt'),?,?,?,1)", new Object[]{column.getTable().getId(), column.getId(), objectId});
					
				}	
			}
		}catch(Throwable tx){
			//failing to count download times must not break the download
			log.error("fail to count download times:", tx);
		}
	}
	
	private boolean shouldCheckColumnPermission (Column col) throws Exception{
		// Only an explicit skip_permission_check=true in the column's JSON properties disables the
		// check; absent properties mean check.
		if (col.getJSONProps() != null && col.getJSONProps().optBoolean("skip_permission_check", false)) {
			return false;
		}
		return true;
	}

	/**
	 * whether file f lies inside folder dir
	 */
	private static boolean isInFolder(File dir, File f) throws IOException {
		// Canonical paths resolve ".." and links. The trailing separator stops "/up/a" from
		// accepting "/up/ab/x", since "/up/ab/x" does not start with "/up/a/".
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * so far the function supports to download files based on various
	 * request params. Those params include
	 * <br>
	 * &nbsp;&nbsp;data source: schemaName (or schema)
	 * <br>
	 * &nbsp;&nbsp;table id: table
	 * <br>
	 * &nbsp;&nbsp;column id: column
	 * <br>
	 * &nbsp;&nbsp;object id: objectid
	 * <br>
	 * &nbsp;&nbsp;version: attachment version
	 * <br>
	 * throws exception if you do not have permission to access the table
	 */
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		UserWebImpl userWeb = null;
		// The user object is the session's "nea.web.authorization" actor; later calls assume it is
		// present.
		userWeb = (UserWebImpl) WebUtils.getSessionContextManager(request.getSession(true)).getActor("nea.web.authorization");

		String schema = ParamUtils.getAttributeOrParameter(request, "schemaName");
		if (Validator.isNull(schema)) {
			//maintain backward compatibility
			schema =  ParamUtils.getAttributeOrParameter(request, "schema");
		}
		
		// When a schema is given, it switches the user's data source, so the permission checks and
		// the lookups below run against that schema.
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
		
		String size = request.getParameter("s");
		if (tableId == -1) {
			throw new IllegalArgumentException("object type not set");
		}

		Table table = tableManager.getTable(tableId);
		Column col = tableManager.getColumn(columnId);
		// A positive "t" selects the upload-time branch, in which the file is found by time and
		// version. objectid then serves only the download counter.
		long time = Tools.getLong(request.getParameter("t"), -1);
		if (time > 0) {
			if(shouldCheckColumnPermission(col)) {
				// Bit 1 of the permission mask on the table's security directory is the read right
				// required here.
				if ((userWeb.getPermission(table.getSecurityDirectory()) & 1) != 1) {
					throw new com.cyrelix.nea.util.NDSException("@no-permission@");
				}
			}
			
			AttachmentManager attm = (AttachmentManager) WebUtils.getServletContextManager().getActor("nea.web.AttachmentManager");
			String attachParent = attm.getTimeFolderParent(userWeb, table, col, time);
			Attachment att = attm.getAttachmentInfo(attachParent, String.valueOf(time), version);
			if (att != null) {
				countDownloadTimes(userWeb, col, objectId);
				
				int contentLength = (int) att.getSize();
				String fileName = att.getOrigFileName();
				InputStream is= null;
				File file = attm.getAttachmentFile(att);
				// Columns of display object type 9 with a size parameter get the "size_" file
				// beside the stored file, if it exists inside that same folder. Otherwise they get
				// the stored data, and contentLength then stays the attachment's recorded size.
				if (col.getDisplaySetting().getObjectType()==9
					&& Validator.isNotNull(size)) {

					File sizeFile = new File(file.getParent()+File.separator+size+"_"+file.getName());
					if (!sizeFile.exists() || !isInFolder(file.getAbsoluteFile().getParentFile(), sizeFile)) {
						is = attm.getAttachmentData(att);
					} else {
						is = new FileInputStream(sizeFile);
						contentLength = (int)sizeFile.length();
					}
					writeFile(fileName, att.getExtension(),contentLength,is, request,response);
				} else {
					
					// Other columns look for a file named after the original file name, optionally
					// size-prefixed, beside the stored file. If there is none, the manager locates
					// the real file.
					String destSize = "";
					if (Validator.isNotNull(size)) {
						 destSize = file.getParent()+File.separator+size+"_"+fileName;
					} else {
						 destSize = file.getParent()+File.separator+fileName;
					}
					
					File destFile = new File(destSize);
					
					if (!destFile.exists() || !isInFolder(file.getAbsoluteFile().getParentFile(), destFile)) {
						File attDir = attm.findAttachmentDir(att);
						destFile = attm.findFile(attDir,att);						
					}
					
					writeFileWithMoreContentType(request, response, destFile, fileName );
				}

				// is is set only in the sized branch above, and writeFile leaves it open, so it is
				// closed here.
				if(null != is) {
					is.close();
				}
			} else {
				PrintWriter writer = response.getWriter();
				writer.print(NO_ATTACH);
				writer.close();
			}
		} else if (objectId != -1) {
			// An existing record needs object read permission or extended read; a missing record
			// needs table read permission instead.
			if (shouldCheckColumnPermission(col)) {
				boolean isObjectExists = objectExists(table, objectId, userWeb);
				if (isObjectExists) {
					if (!userWeb.hasObjectPermission(table.getName(), objectId,
							1) && !hasExtendReadPermission(table, objectId, userWeb)) {
						throw new com.cyrelix.nea.util.NDSException("@no-permission@");
					}
				} else {
					// record not found, fall back to the table permission
					if ((userWeb.getPermission(table.getSecurityDirectory()) & 1) != 1) {
						throw new com.cyrelix.nea.util.NDSException("@no-permission@");
					}
				}
			}

			countDownloadTimes(userWeb, col, objectId);
			AttachmentManager attm = (AttachmentManager) WebUtils
					.getServletContextManager().getActor(
							"nea.web.AttachmentManager");
			// generate parent path from domain/schema/table/column
			Attachment att = attm.getAttachmentInfo(userWeb.getClientDomain()
					+ "/"
					+ AttachmentManager.getSchemaPath(userWeb.getDataSource())
					+ table.getRealTableName()
					+ "/"
					+ col.getName(), objectId +"", version);
			if (att != null) {
				// It converts to filePath.swf only once, logging to filePath.swf.log, then
				// redirects to the viewer. The viewer gets the SWF handler URL with the same query
				// string, URL-encoded.
				if(Boolean.TRUE.equals(col.getJSONProp("swf")) && "pdf".equalsIgnoreCase(att.getExtension())){
					String filePath = attm.getAttachmentFile(att).getAbsolutePath();
					File file = new File(attm.getAttachmentFile(att).getAbsolutePath() + ".swf");
					if(!file.exists()){
						CommandExecuter cmd = new CommandExecuter(file.getAbsolutePath() + ".log");
						String exeFile = ConfigValues.get("program.swf", ConfigValues.get("dir.nea.root")+"/bin/pdf2swf");
						if (SystemUtils.IS_OS_WINDOWS) {
							// Quotes are added only on Windows; elsewhere the path is passed
							// unquoted.
							cmd.run(exeFile + " -f -G -t -T 9 \""+filePath+"\" -o \""+filePath+".swf\"");
						} else {
							cmd.run(exeFile + " -f -G -t -T 9 "+filePath+" -o "+filePath+".swf");
						}
					}
					
					String url = "/servlets/binserv/SWF?"+request.getQueryString();
					response.sendRedirect("/nea/core/object/swfviewer.jsp?swf="+URLEncoder.encode(url, "UTF-8"));
				}else{
					int contentLength = (int) att.getSize();
					String fileName = att.getOrigFileName();
					InputStream is= null;
					File file = attm.getAttachmentFile(att);
					if (col.getDisplaySetting().getObjectType()==9
						&& Validator.isNotNull(size)) {

						File sizeFile = new File(file.getParent()+File.separator+size+"_"+file.getName());
						if (!sizeFile.exists() || !isInFolder(file.getAbsoluteFile().getParentFile(), sizeFile)) {
							is = attm.getAttachmentData(att);
						} else {
							is = new FileInputStream(sizeFile);
							contentLength = (int)sizeFile.length();
						}
						writeFile(fileName, att.getExtension(),contentLength,is, request,response);
					} else {
						
						String destSize = "";
						if (Validator.isNotNull(size)) {
							 destSize = file.getParent()+File.separator+size+"_"+fileName;
						} else {
							 destSize = file.getParent()+File.separator+fileName;
						}
						
						File destFile = new File(destSize);
						// The client name is taken before the fallback below, so it keeps any size
						// prefix even when another file is streamed.
						String downloadFileName = destFile.getName();
						
						if (!destFile.exists() || !isInFolder(file.getAbsoluteFile().getParentFile(), destFile)) {
							File attDir = attm.findAttachmentDir(att);
							destFile = attm.findFile(attDir,att);
						}
						
						writeFileWithMoreContentType(request, response, destFile, downloadFileName);
					}
					if(is != null){
						is.close();
					}
				}
			} else {
				PrintWriter writer = response.getWriter();
				writer.print(NO_ATTACH);
				writer.close();
			}
		} else {
			// Reached when neither "t" is positive nor objectid is given.
			PrintWriter writer = response.getWriter();
			writer.print(NO_ATTACH);
			writer.close();
		}
	}

	private File findNewFile(String newTime, String fileName, Table table, Column col,UserWebImpl user) 
																		throws Exception {
		// Builds upload.root/domain/table/column/year/month/time_base64(name).ext from the
		// millisecond time string. Calendar months start at 0, so January becomes folder 1.
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(Tools.getLong(newTime, -1));
		int year = time.get(Calendar.YEAR);
		int month = time.get(Calendar.MONTH)+1;
		Configurations conf = (Configurations)WebUtils.getServletContextManager().getActor("nea.configs");
		String folder = conf.getProperty("upload.root","/upload");
		folder += "/"+user.getClientDomain()+"/"+table.getRealTableName()+"/"+col.getName()+"/"+year+"/"+month;
		String codedFileName = newTime+"_"+String.valueOf(Base64.encode(fileName.getBytes()))+"."+getFileExtension(fileName);
		
		File file = new File(folder, codedFileName);
		return file;
	}

    /**
     * get the file extension
     */
    public static String getFileExtension(String filename) {
		// Returns null when there is no dot or the dot is last. For example, "a.tar.gz" gives
		// "gz", "readme." gives null and ".bashrc" gives "bashrc".
		String fileExt = null;
		int dot = filename.lastIndexOf('.');
		if ((dot >= 0) && (dot < (filename.length() - 1))) {
			fileExt = filename.substring(dot + 1);
		}
		return fileExt;
    }
}
