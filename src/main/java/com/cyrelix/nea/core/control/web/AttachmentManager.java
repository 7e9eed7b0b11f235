package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.schema.ClientManager;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.Attachment;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 附件存储（ServletContextManager 的 "nea.web.AttachmentManager"）。
 * 附件 (parent, name) 的文件放在 &lt;attach.root&gt;/&lt;parent&gt;/&lt;name&gt;/ 下，每个版本一个文件，
 * 文件名为 &lt;version&gt;_&lt;原文件名&gt;。parent 如 domain/[schema/]table/column，name 为记录 id 或时间
 * attach.root 缺省为 dir.nea.root/attach
 */
public class AttachmentManager {
	private static Logger logger = LoggerFactory.getLogger(AttachmentManager.class);

	/**
	 * "3_report.pdf" gives version 3 and original name "report.pdf"; files without a leading
	 * number are ignored.
	 */
	private static final Pattern VERSION_FILE = Pattern.compile("^(\\d+)_(.+)$");

	private File root;

	public AttachmentManager() {
		this(ConfigValues.get("attach.root", ConfigValues.DIR_NEA_ROOT + File.separator + "attach"));
	}

	public AttachmentManager(String rootPath) {
		this.root = new File(rootPath);
		logger.info("Attachment root: {}", root.getAbsolutePath());
	}

	/**
	 * @param version -1 for the latest one
	 * @return null when there is no such attachment
	 */
	public Attachment getAttachmentInfo(String parent, String name, int version) {
		Attachment att = new Attachment(parent, name);
		File dir = findAttachmentDir(att);
		File found = null;
		int foundVersion = -1;
		String origName = null;
		File[] files = dir.isDirectory() ? dir.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				Matcher m = VERSION_FILE.matcher(f.getName());
				if (!f.isFile() || !m.matches()) {
					continue;
				}
				int v = Integer.parseInt(m.group(1));
				// With version -1 the highest number wins; with a given version only that number
				// matches.
				boolean wanted = version >= 0 ? v == version : v >= foundVersion;
				// a file converted from a version (1_a.pdf.swf, its .log) bears its number: the version's own name is the shortest
				if (wanted && (v != foundVersion || m.group(2).length() < origName.length())) {
					found = f;
					foundVersion = v;
					origName = m.group(2);
				}
			}
		}
		if (found == null) {
			return null;
		}
		att.setVersion(foundVersion);
		att.setOrigFileName(origName);
		int dot = origName.lastIndexOf('.');
		// "a.pdf" gives "pdf"; "a." or "a" give "".
		att.setExtension(dot >= 0 && dot < origName.length() - 1 ? origName.substring(dot + 1) : "");
		att.setSize(found.length());
		// Later reads of the attachment take the file path from this "srcfile" attribute.
		att.setAttribute("srcfile", found.getAbsolutePath());
		return att;
	}

	/**
	 * @return the file of the attachment's version
	 */
	public File getAttachmentFile(Attachment att) {
		return new File(findAttachmentDir(att), att.getVersion() + "_" + att.getOrigFileName());
	}

	public InputStream getAttachmentData(Attachment att) throws IOException {
		return new FileInputStream(getAttachmentFile(att));
	}

	/**
	 * @return folder of all the versions of the attachment
	 */
	public File findAttachmentDir(Attachment att) {
		return new File(root, att.getParent() + File.separator + att.getName());
	}

	/**
	 * @return the file of the attachment in dir, the latest version there when the attachment's own is
	 *         missing; null when dir has none
	 */
	public File findFile(File dir, Attachment att) {
		File f = new File(dir, att.getVersion() + "_" + att.getOrigFileName());
		if (f.isFile()) {
			return f;
		}
		// The latest version is looked up in the attachment's own folder, then named inside dir.
		Attachment latest = getAttachmentInfo(att.getParent(), att.getName(), -1);
		return latest == null ? null : new File(dir, latest.getVersion() + "_" + latest.getOrigFileName());
	}

	/**
	 * Parent of an attachment uploaded at time (ms) before its record was saved:
	 * domain/[schema/]table/column/yyyy/M
	 */
	public String getTimeFolderParent(UserWebImpl user, Table table, Column col, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		String domain = (user == null ? ClientManager.getInstance().getDefaultClient().getDomain() : user.getClientDomain());
		String schema = (user == null ? null : user.getDataSource());
		return domain + "/" + getSchemaPath(schema) + table.getRealTableName() + "/" + col.getName() + "/" + c.get(Calendar.YEAR) + "/"
				+ (c.get(Calendar.MONTH) + 1);
	}

	/**
	 * @return "" for the default schema, else "&lt;schema&gt;/"
	 */
	public static String getSchemaPath(String dataSource) {
		// The default schema is matched ignoring case, so its attachments sit directly under the
		// domain.
		if (Validator.isNull(dataSource) || dataSource.equalsIgnoreCase(Database.getInstance().getDefaultSchema())) {
			return "";
		}
		return dataSource + "/";
	}

	/**
	 * @return the decoded value of the parameter in the query of the url, null when not there
	 */
	public static String findParamValue(String url, String name) {
		int q = url.indexOf('?');
		if (q < 0) {
			return null;
		}
		for (String pair : url.substring(q + 1).split("&")) {
			int eq = pair.indexOf('=');
			String key = (eq < 0 ? pair : pair.substring(0, eq));
			// Only the first pair with this exact key counts; the key itself is not decoded, and
			// "a" with no "=" gives "".
			if (key.equals(name)) {
				String value = (eq < 0 ? "" : pair.substring(eq + 1));
				try {
					return URLDecoder.decode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return value;
				}
			}
		}
		return null;
	}
}
