/*
 * Backs up order data for the admin shell command "tc" on a timer and later bundles the saved
 * files for download. A single static Backup runnable runs on its own thread: each round it may
 * write a CSV, zip it and delete the CSV, then waits the interval in minutes. stop sets a flag and
 * wakeUp notifies the monitor so the wait ends early. The marker file run.tc holds the interval:
 * start writes it, a manual stop deletes it, and plugin load reads it to restart on its own.
 * backupSQL lets a row in ad_sql replace each built-in query by name.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.IntHolder;
import argparser.StringHolder;

import com.csvreader.CsvWriter;
import com.cyrelix.nea.core.db.oracle.QDate;
import com.cyrelix.nea.core.io.PluginLifecycleListener;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.report.ReportUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

//tc -c start|stop|status|done -t [间隔分钟数]  时间胶囊TimeCapsule, 订单明细定时备份
//数据存放目录 DIR_NEA_ROOT/tc/, ad_sql 中的 tc_foitem/tc_pdt/tc_usr/tc_fair 可覆盖默认查询
@Shell(alias = "tc", admin = true, help = "tc -c start|stop|status|done -t [间隔分钟数] 时间胶囊TimeCapsule, 订单明细定时备份")
public class TimeCapsule extends AbstractShellCmd implements PluginLifecycleListener {

	/**
	 * Static so that stop, status and done reach the thread that an earlier start created. It is
	 * null until the first start and is kept after stopping, so status can still report the last
	 * run.
	 */
	private static Backup backupInstance = null;
	private static final String RUNNING_MARK_FILENAME = "run.tc"; //存放当前状态文件
	/**
	 * Default order snapshot: one row per product and user, with quantity and list amount summed
	 * over STANDARD order units. Each row is stamped with the database time text plus ".000".
	 */
	private static final String FOITEM_SQL = "select to_char(sysdate,'YYYY-MM-DD HH24:MI:SS')||'.000' ts, i.m_product_id pdtid, fu.user_id userid,sum(i.qty) qty, sum(i.amt_list) amtlist "+
	"from b_foitem i, b_fo fo, b_funit fu where i.b_fo_id=fo.id and fu.id=fo.b_funit_id and fu.fotype='STANDARD' group by i.m_product_id, fu.user_id";
	
	class Backup implements Runnable {
		private int interval;
		private boolean stop = false;
		boolean isRunning;
		long beginTime;
		long endTime;
		/**
		 * Counters only rise. They live as long as this Backup and are reported by status.
		 */
		int failedCount = 0;
		int successCount = 0;
		/**
		 * Latest b_foitem modifieddate from the last successful backup, as a yyyyMMddHHmmss
		 * number. It starts at 0, so the first check writes a file whenever the table has any
		 * modified date.
		 */
		private long lastModifiedTime = 0;
		/**
		 * Set by startService when ad_sql holds a tc_foitem query. In that case the change check
		 * is skipped and every round writes a file.
		 */
		boolean forceBackupEveryTime = false;

		public Backup(int interval, boolean forceBackupEveryTime) {
			this.interval = interval;
			this.forceBackupEveryTime = forceBackupEveryTime;
		}

		public void stop() {
			stop = true;
		}

		public boolean isRunning() {
			return isRunning;
		}
		
		/**
		 * Every Throwable is caught and counted in failedCount, so one failed round never ends the
		 * run loop.
		 */
		private void backup() {
			try {
				File folder = new File(ConfigValues.DIR_NEA_ROOT + "/tc");
				if (!folder.exists()) {
					folder.mkdirs();
				}

				// The name has minute precision. Two rounds in the same minute reuse the name, and
				// the later zip overwrites the earlier one.
				String fileName = new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + ".csv";
				String filePath = ConfigValues.DIR_NEA_ROOT + "/tc/" + fileName;
				boolean shouldCreate = forceBackupEveryTime;
				
				long currentLastModified = 0;
				if (!forceBackupEveryTime) {
					// Comparing these numbers works because yyyyMMddHHmmss digits order the same
					// way as time. If getLong returns the 0 default, shouldCreate is false, since
					// lastModifiedTime is never negative.
					String lmdate = QueryEngine.getInstance().doQueryString(
							"select to_char(max(modifieddate),'YYYYMMDDHH24MISS') from b_foitem", new Object[] {});
					currentLastModified = Tools.getLong(lmdate, 0);
					shouldCreate = currentLastModified > lastModifiedTime;
				}
				
				if (shouldCreate) {
					backupSQL("tc_foitem", FOITEM_SQL, fileName);
					// Only the .zip stays in the folder. The plain CSV is removed right after it
					// is compressed.
					zipFile(filePath, filePath+".zip");
					if (!new File(filePath).delete()) {
						logger.warn("Could not delete "+filePath);
					}
					successCount++;
					// Moved forward only after a successful write, so a failed round is tried
					// again next time. In forced mode it stays 0.
					lastModifiedTime = currentLastModified;
				} else {
					logger.debug("No change for foitem since "+lastModifiedTime+", skip backup");
				}
			} catch (Throwable t) {
				logger.error("Fail to backup", t);
				failedCount++;
			}
		}

		/**
		 * notifyAll needs this object's monitor, which is why the synchronized block is here.
		 * stopService calls this to cut the interval wait short.
		 */
		public void wakeUp() {
			synchronized (this) {
				notifyAll();
			}
		}

		@Override
		public void run() {
			isRunning = true;
			
			beginTime = System.currentTimeMillis();
			endTime = -1;
			
			// The stop flag is checked only between rounds. A stop takes effect after the current
			// backup, once the wait times out or wakeUp ends it.
			while (!stop) {
				backup();
				synchronized (this) {
					try {
						// The wait is in milliseconds, so an interval of 5 waits 5*1000*60 =
						// 300000 ms. An early return from wait just starts the next round sooner.
						wait(interval * 1000 * 60);
					} catch (InterruptedException e) {
						logger.debug("Interrupted for backup");
					}
				}
			}

			logger.debug("Stopped for backup");
			isRunning = false;
			endTime = System.currentTimeMillis();
		}
	}

	/**
	 * Deletes files in the tc folder whose last-modified time is older than the earliest b_foitem
	 * creation date, dropping snapshots older than the current order data. If the table is empty
	 * or the value does not parse as a positive number, the cutoff stays at now, so every file is
	 * deleted.
	 */
	private void cleanFolder() {
		try {
			String lmdate = QueryEngine.getInstance().doQueryString(
					"select to_char(min(creationdate),'YYYYMMDDHH24MISS') from b_foitem", new Object[] {});
			long minCreationDate = System.currentTimeMillis();
			if (Validator.isNotNull(lmdate)) {
				long oracleDate = Tools.getLong(lmdate, -1);
				if (oracleDate > 0) {
					SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
					minCreationDate = fmt.parse(lmdate).getTime();
				}
			}

			File folder = new File(ConfigValues.DIR_NEA_ROOT + "/tc");
			if (folder.exists()) {
				for (File file : folder.listFiles()) {
					if (file.isFile() && file.lastModified() < minCreationDate) {
						if (!file.delete()) {
							logger.warn("Fail to delete " + file.getAbsolutePath());
						}
					}
				}
			}
		} catch (Throwable tx) {
			logger.error("Fail to clean folder", tx);
		}

	}

	/**
	 * Refuses to start while the current thread is still running. It cleans the folder before it
	 * writes the marker, because cleanFolder may delete an existing run.tc.
	 */
	private String startService(int intevalInMinutes) throws Exception {
		if (backupInstance != null && backupInstance.isRunning()) {
			return "TimeCapsule is running, please stop first";
		}

		boolean backupEveryTime = false;
		// This connection is only used for the ad_sql lookup. It is closed in finally, and errors
		// on close are ignored.
		Connection conn = QueryEngine.getInstance().getConnection();
		try {
			// A non-empty tc_foitem override turns on forced mode, so change detection by
			// modifieddate is not used for custom queries.
			backupEveryTime = Validator.isNotNull(getAdSQL("tc_foitem", conn));
		} finally {
			try {
				conn.close();
			} catch (Throwable e) {
			}
		}
		cleanFolder();
		
		backupInstance = new Backup(intevalInMinutes, backupEveryTime);
		Thread thread = new Thread(backupInstance, "TimeCapsule");
		thread.start();
		
		// Runs after backupInstance is assigned, so setRunningMark saves the new interval and not
		// the old one.
		setRunningMark(true);
		return "TimeCapsule started";
	}

	/**
	 * Check there is any state file, which is created when user use tc -c start to start this func
	 * @return interval in minutes or 0 if there is no state file
	 */
	private int getRunningMark() {
		// If the file exists but cannot be read or parsed, the result falls back to 5. It returns
		// 0 only when there is no file, and pluginLoaded reads 0 as "do not start".
		File folder = new File(ConfigValues.DIR_NEA_ROOT + "/tc");
		File file = new File(folder, RUNNING_MARK_FILENAME);
		if (file.exists()) {
			int interVal = 5;
			try {
				interVal = Tools.getInt(Tools.readFile(file.getAbsolutePath(), "UTF-8"), 5);
			} catch (IOException e) {
				logger.error("Fail to read content of "+file.getAbsolutePath(), e);
			}
			return interVal;
		}
		return 0;
	}

	/**
	 * Create the state file holding the interval when starting this func, delete it when stopping
	 * @param running true to create the state file, false to delete it
	 */
	private void setRunningMark(boolean running) {
		File folder = new File(ConfigValues.DIR_NEA_ROOT + "/tc");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		if (running) {
			// Falls back to 5 minutes when no Backup exists yet.
			int interval = backupInstance==null?5:backupInstance.interval;//用于下次启动
			try {
				Tools.writeFile(folder+"/"+RUNNING_MARK_FILENAME, String.valueOf(interval), "UTF-8");
			} catch (IOException e) {
				logger.error("Fail to create state file " + RUNNING_MARK_FILENAME, e);
			}
		} else {
			File file = new File(folder, RUNNING_MARK_FILENAME);
			if (file.exists()) {
				if (!file.delete()) {
					logger.error("Fail to delete state file " + RUNNING_MARK_FILENAME);
				}
			}
		}
	}

	/**
	 * Deletes the marker before checking backupInstance, so a manual stop clears auto start even
	 * when nothing is running.
	 */
	private String stopService(boolean isManual) throws Exception {
		if (isManual) {//non-manual (plugin) stop keeps the marker for auto start
			setRunningMark(false);
		}

		if (backupInstance == null) {
			return "TimeCapsule is not running";
		}
		backupInstance.stop();

		// The thread may be in the middle of a backup, and it only sees the stop flag after its
		// wait. So this loop notifies it again and again, polling every 100 ms for about 201 tries
		// (roughly 20 s).
		int cnt = 0;
		int maxRetryTimes = 200;
		while (backupInstance.isRunning()) {
			backupInstance.wakeUp();
			Thread.sleep(100);
			if (++cnt > maxRetryTimes) {
				break;
			}
		}

		// If the loop gave up, the stop flag stays set. The thread ends on its own after it
		// finishes its current round.
		if (backupInstance.isRunning()) {
			return "Could not stop TimeCapsule, please retry";
		}
		return "TimeCapsule stopped";
	}

	/**
	 * Stops the service as a manual stop, which removes the marker. It then adds product, user and
	 * fair CSVs next to the zipped order snapshots and zips the whole tc folder into the user's
	 * export directory. The reply holds a script that makes the browser download the file.
	 */
	private JSONObject done(HttpServletRequest request) throws Exception{
		String message = null;
		if (backupInstance != null && backupInstance.isRunning()) {
			message = stopService(true);
			// Returns the stop message as an error when the thread could not be stopped within the
			// polling limit.
			if(backupInstance.isRunning()){
				return errorObj(message);
			}
		}

		String path = ConfigValues.DIR_NEA_ROOT + "/tc";
		File folder = new File(path);
		if (!folder.exists()) {
			return errorObj("Please start at least once");
		}
		
		// These three CSVs are written unzipped and are overwritten on each call to done.
		backupProduct();
		backupUser();
		backupFair();
		
		ReportUtils ru = new ReportUtils(request);
		ru.getUserName();
		// The export path is the export root, then the client domain, then the user id.
		String svrPath = ru.getExportRootPath() + File.separator +ru.getUser().getClientDomain() + File.separator + ru.getUser().getUserId();
		File fp = new File(svrPath);
		if(!fp.exists()){
			fp.mkdirs();
		}
		
		// The zip goes outside the tc folder, so zipFolder never packs its own output.
		String zipFile = svrPath + File.separator + "tc"+QueryUtils.dateNumberFormatter.get().format(new Date())+".zip";
		zipFolder(path, zipFile);
		File f = new File(zipFile);
		if(f.exists()){
			JSONObject jo = new JSONObject();
			jo.put("code", 0);
			jo.put("message", "File is created: "+zipFile);
			// Only the file name is passed to the Download servlet.
			jo.put("script", "window.location='/servlets/binserv/Download?filename="+f.getName()+"'");
			return jo;
		} else {
			return errorObj("Fail to create "+zipFile);
		}
	}

	/**
	 * Adds the i_product columns named m_dim* or colors that are mostly filled. It joins m_product
	 * by name to get the product id, which is null when no product matches.
	 */
	private void backupProduct() throws Exception {
		String colFilter = "(m_dim.*|colors)";
		ArrayList<String> colNames = getAvailableColumns("i_product", colFilter);
		StringBuilder sql = new StringBuilder("select p.id pdtid,i.name,i.pricelist");
		for (String col : colNames) {
			sql.append(",i.").append(col);
		}
		sql.append(" from i_product i left join m_product p on (p.name=i.name) where i.isactive='Y'");
		
		backupSQL("tc_pdt", sql.toString(), "pdt.csv");
	}

	private void backupUser() throws Exception {
		String colFilter = "(truename|utype|fgroup|by.*|mg.*|area)";
		ArrayList<String> colNames = getAvailableColumns("i_user", colFilter);
		// The i_user column used to join users is "name" when the schema has one, otherwise
		// "username".
		Column nameCol = TableManager.getInstance().getColumn("i_user.name");
		String iUserNameCol;
		if(nameCol!=null){
			iUserNameCol = "name";
		} else {
			iUserNameCol = "username";
		}
		StringBuilder sql = new StringBuilder("select usr.id userid, usr.name");
		for(String col :colNames){
			sql.append(",").append("u.").append(col);
		}
		sql.append(" from i_user u left join users usr on (usr.name=u."+iUserNameCol+") where u.isactive='Y'");
		backupSQL("tc_usr", sql.toString(), "usr.csv");
	}

	/**
	 * Reads the ad_sql value as text whether it is stored as a CLOB or a string. Callers treat a
	 * null or empty result as "no override".
	 */
	private String getAdSQL(String name, Connection conn) throws Exception {
		String sql = "select value from ad_sql where name=?";
		String value = QueryUtils.parseClobOrString(QueryEngine.getInstance().doQueryOne(sql, new Object[] {name}, conn));
		return value;
	}
	
	/**
	 * String.matches must match the whole lowercased column name against colFilter. The sample is
	 * the last 1000 rows by primary key. A column is kept when it has a non-empty value in at
	 * least 60% of sampled rows, for example 1000 rows give 600 and 7 rows give (int)4.2 = 4. An
	 * empty table yields no columns, because only columns with at least one value are counted. The
	 * order of the result follows HashMap order, not table order.
	 */
	private ArrayList<String> getAvailableColumns(String tableName, String colFilter) throws Exception{
		Table table = TableManager.getInstance().getTable(tableName);
		if (table == null) {
			throw new NDSRuntimeException("Not found table " + tableName);
		}
		
		ArrayList<Column> selections = new ArrayList<Column>();
		QueryRequestImpl query = QueryEngine.getInstance().createRequest(null);
		query.setMainTable(table.getId());
		for (Column col : table.getAllColumns()) {
			if (col.getName().toLowerCase().matches(colFilter)) {
				selections.add(col);
				query.addSelection(col.getId());
			}
		}
		query.setOrderBy(new int[] { table.getPrimaryKey().getId() }, false);//tail
		query.setRange(0, 1000);// sample at most 1000 rows, keep columns filled in at least 60% of them
		JSONArray rows = QueryEngine.getInstance().doQueryJSONArray(query.toSQLWithRange(), new Object[] {});

		int count = rows.length();
		int threshold = (int) (count * 0.6);
		HashMap<String, Integer> cnts = new HashMap<String, Integer>();
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			for (int j = 0; j < row.length(); j++) {
				// Index j lines up with selections because columns were added to the query in the
				// same order.
				String colName = selections.get(j).getName().toLowerCase();
				// optString gives an empty string for missing values, so those do not count as
				// filled.
				Object value = row.optString(j);
				if (value != null && Validator.isNotNull(value.toString())) {
					Integer cnt = cnts.get(colName);
					if (cnt == null) {
						cnt = 1;
						cnts.put(colName, cnt);
					} else {
						cnts.put(colName, cnt + 1);
					}
				}
			}
		}

		ArrayList<String> colNames = new ArrayList<String>();
		for (String col : cnts.keySet()) {
			int cnt = cnts.get(col);
			if (cnt >= threshold) {
				colNames.add(col);
			}
			// Checked after adding, so at most 11 names are returned.
			if (colNames.size() > 10) {
				break;
			}
		}
		return colNames;
	}
	
	private void backupFair() throws Exception {
		backupSQL("tc_fair", "select id,name,description,datebegin,dateend from b_fair where isactive='Y'", "fair.csv");
	}

	/**
	 * A non-empty ad_sql value replaces the built-in query entirely. The method returns the number
	 * of rows written to the CSV in the tc folder.
	 */
	private int backupSQL(String adSQLName, String sql, String csvFileName) throws Exception {
		Connection conn = null;
		try {
			String filePath = ConfigValues.DIR_NEA_ROOT + "/tc/" + csvFileName;
			conn = QueryEngine.getInstance().getConnection();

			String adSQL = getAdSQL(adSQLName, conn);
			if (Validator.isNotNull(adSQL)) {
				sql = adSQL;
			}

			long beginTime = System.currentTimeMillis();
			logger.debug(sql);
			int count = queryToFile(sql, filePath, conn);
			long duration = System.currentTimeMillis() - beginTime;

			// The rate is count/10.0 divided by the duration in ms, which is rows per second
			// divided by 10000.
			logger.debug("Backup to " + filePath + " with " + count + " records using " + duration
					+ " ms, average " + (count / 10.0 / duration) + " w/seconds");
			return count;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * beginTime and endTime are wall-clock milliseconds. While the thread runs, endTime is -1 and
	 * is not shown.
	 */
	private String status() throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		if (backupInstance != null) {
			
			if(backupInstance.isRunning()){
				return "TimeCapsule is running since " + fmt.format(new Date(backupInstance.beginTime)) 
						+ ", success times: " + backupInstance.successCount
						+ ", failed times: " + backupInstance.failedCount;
			} else  {
				return "TimeCapsule is stopped, last running time:" + fmt.format(new Date(backupInstance.beginTime))
						+" to "+ fmt.format(new Date(backupInstance.endTime))
						+ ", success times: " + backupInstance.successCount
						+ ", failed times: " + backupInstance.failedCount;
			}
		}
		return "TimeCapsule is not running";
	}

	@Override
	public JSONObject process(String args, JSONObject envObj) throws Exception {
		// "tc -c start|stop|status|done -t [间隔分钟数]"
		String[] arg = args.split(" ");
		// Splits on single spaces, for example "tc -c start -t 10". A -t value that is missing or
		// not positive becomes 5 minutes.
		IntHolder intervalHolder = new IntHolder();
		StringHolder cmdHolder = new StringHolder();
		ArgParser parser = new ArgParser("");
		parser.addOption("-c %s #cmd name", cmdHolder);
		parser.addOption("-t %d #interval", intervalHolder);
		parser.matchAllArgs(arg, 0, 0);

		String cmd = cmdHolder.value;
		int interval = intervalHolder.value;
		if(interval<=0){
			interval = 5;
		}
		
		if (Validator.isNull(cmd)) {
			return errorObj("Please provide sub command using -c argument: " + args);
		}

		String message = null;
		if ("start".equalsIgnoreCase(cmd)) {
			message = startService(interval);

		} else if ("stop".equalsIgnoreCase(cmd)) {
			message = stopService(true);

		} else if ("done".equalsIgnoreCase(cmd)) {
			// done needs the servlet request in envObj to find the export path and the user.
			HttpServletRequest request = (HttpServletRequest) envObj.get("request");
			return done(request);

		} else if ("status".equalsIgnoreCase(cmd)) {
			message = status();

		} else {
			message = "Invalid cmd: " + cmd;
		}
		
		// Every outcome except done returns code 0, including refusals such as "already running"
		// or an invalid cmd.
		JSONObject jo = null;
		jo = new JSONObject();
		jo.put("code", 0);
		jo.put("message", message);
		return jo;
	}
	
	/**
	 * The stream is closed in finally, even when adding an entry fails.
	 */
	private void zipFolder(String inputDirectory, String zipFile) throws IOException {
		File dir = new File(inputDirectory);
		File outputZip = new File(zipFile);
		ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputZip));
		try {
			zipFolder(dir, zipOutputStream);
		} finally {
			zipOutputStream.close();
		}
	}

	/**
	 * Writes one entry named after the source file without its directory.
	 */
	private void zipFile(String sourceFile, String zipFile) throws IOException {
		File outputZip = new File(zipFile);
		ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputZip));
		try {
			File file = new File(sourceFile);

			String zipFilePath = file.getName();
			ZipEntry zipEntry = new ZipEntry(zipFilePath);
			zipOutputStream.putNextEntry(zipEntry);
			FileInputStream inputStream = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = inputStream.read(bytes)) >= 0) {
				zipOutputStream.write(bytes, 0, length);
			}

			zipOutputStream.closeEntry();
			inputStream.close();
		} finally {
			zipOutputStream.close();
		}
	}

	private void zipFolder(File inputDirectory, ZipOutputStream zipOutputStream) throws IOException {
		ArrayList<File> listFiles = new ArrayList<File>();
		listFiles(listFiles, inputDirectory);
		for (File file : listFiles) {
			String filePath = file.getCanonicalPath();
			int lengthDirectoryPath = inputDirectory.getCanonicalPath().length();
			int lengthFilePath = file.getCanonicalPath().length();
			// Removes the directory path and one separator. For example, directory /r/tc and file
			// /r/tc/pdt.csv give the entry "pdt.csv".
			String zipFilePath = filePath.substring(lengthDirectoryPath + 1, lengthFilePath);

			ZipEntry zipEntry = new ZipEntry(zipFilePath);
			zipOutputStream.putNextEntry(zipEntry);
			FileInputStream inputStream = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			int length;
			while ((length = inputStream.read(bytes)) >= 0) {
				zipOutputStream.write(bytes, 0, length);
			}

			zipOutputStream.closeEntry();
			inputStream.close();
		}
	}

	/**
	 * Walks subdirectories recursively and adds only regular files to the list it was given.
	 */
	private List<File> listFiles(List listFiles, File inputDirectory) throws IOException {
		File[] allFiles = inputDirectory.listFiles();
		for (File file : allFiles) {
			if (file.isDirectory()) {
				listFiles(listFiles, file);
			} else {
				listFiles.add(file);
			}
		}
		return listFiles;
	}

	/**
	 * Writes each result row as one record with no header line. Every field is wrapped in single
	 * quotes, and SQL NULL becomes the text NULL. Returns the number of rows written.
	 */
	private int queryToFile(String sql, String filePath, Connection conn) throws Exception {
		ResultSet rs = null;
		File file = new File(filePath).getParentFile();
		if(!file.exists()) {
			file.mkdirs();
		}
		
		int count = 0;
		CsvWriter writer = new CsvWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath),
				Charset.forName("UTF-8"))), ',');
		writer.setEscapeMode(1);
		writer.setForceQualifier(true);
		writer.setTextQualifier('\'');
		try {
			rs = conn.createStatement().executeQuery(sql);
			int colcnt = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= colcnt; i++) {
					Object obj = rs.getObject(i);
					// wasNull refers to the getObject call just before it, so NULL is told apart
					// from empty text.
					if (rs.wasNull()) {
						writer.write("NULL");
					} else {
						writer.write(convertClobOrDate(obj).toString());
					}
				}
				writer.endRecord();
				count++;
			}
		} finally {
			try {
				rs.close();
			} catch (Throwable e) {
			}
			writer.flush();
			writer.close();
		}
		return count;
	}

	/**
	 * Reads a CLOB as one string, from position 1 for its whole length cast to int. A
	 * java.util.Date is wrapped in QDate, whose toString becomes the CSV text. Other values pass
	 * through unchanged.
	 */
	private Object convertClobOrDate(Object obj) throws SQLException {
		if (obj instanceof Clob) {
			obj = ((Clob) obj).getSubString(1, (int) ((Clob) obj).length());
		} else if (obj instanceof java.util.Date) {
			obj = new QDate(((java.util.Date) obj).getTime());
		}
		return obj;
	}
	 
	@Override
	public String getHelp(Locale locale) {
		return "tc -c start|stop|status|done -t [间隔分钟数] 时间胶囊TimeCapsule, 订单明细定时备份";
	}

	@Override
	public String getAlias() {
		return "tc";
	}

	@Override
	public void pluginDestroyed() {
		try {
			String message = stopService(false);
			logger.debug("Stop TimeCapsule as pluginDestroyed: " + message);
		} catch (Throwable ex) {
			logger.error("Fail to stop TimeCapsule service when pluginDestroyed", ex);
		}
	}

	@Override
	public void pluginLoaded() {
		// A positive value means run.tc exists, so the backup is started again with the saved
		// interval.
		int interval = getRunningMark();
		if (interval > 0) {//auto start
			try {
				String message = startService(interval);
				logger.debug("Start TimeCapsule as pluginLoaded: " + message);
			} catch (Exception e) {
				logger.error("Fail to start TimeCapsule service when pluginLoaded", e);
			}
		}
	}
}
