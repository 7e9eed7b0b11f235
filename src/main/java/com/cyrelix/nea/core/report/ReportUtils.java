package com.cyrelix.nea.core.report;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.ConfigValues;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The export files of the signed-in user: they are kept in
 * {@link #getExportRootPath()}/&lt;client domain&gt;/&lt;user id&gt; (the user's web folder, where
 * /servlets/binserv/Download reads them), within a quota, and removed after some days.
 * <p>
 * Settings (nea.properties or ad_param): export.quota.mb, space a user's export files may take, in
 * MB (default 1024); export.file.keep.days, days an export file is kept (default 7).
 */
public class ReportUtils {
	private static final Logger logger = LoggerFactory.getLogger(ReportUtils.class);

	private final UserWebImpl user;

	public ReportUtils(HttpServletRequest request) {
		// getUserName allows a null user; the folder methods need one.
		this.user = WebUtils.getUser(request);
	}

	public UserWebImpl getUser() {
		return user;
	}

	public String getUserName() {
		return user == null ? null : user.getUserName();
	}

	/**
	 * @return the folder holding the users' export folders: DIR_NEA_ROOT/home
	 */
	public String getExportRootPath() {
		return ConfigValues.DIR_NEA_ROOT + File.separator + "home";
	}

	/**
	 * @return the user's export folder
	 */
	private File getUserFolder() {
		return new File(getExportRootPath() + File.separator + user.getClientDomain() + File.separator + user.getUserId());
	}

	/**
	 * @return bytes the user's export files may take
	 */
	public long getQuota() {
		// The default 1024 MB gives 1,073,741,824 bytes; the long factors keep the product from
		// overflowing int.
		return ConfigValues.get("export.quota.mb", 1024) * 1024L * 1024L;
	}

	/**
	 * @return bytes the user's export files take now
	 */
	public long getSpaceUsed() {
		return sizeOf(getUserFolder());
	}

	/**
	 * Removes the files of the user's export folder older than export.file.keep.days days.
	 */
	public void removeOldFiles() {
		File folder = getUserFolder();
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is missing or unreadable; then there is nothing to
		// remove.
		if (files == null) {
			return;
		}
		// The default 7 days is 604,800,000 ms before now.
		long limit = System.currentTimeMillis() - ConfigValues.get("export.file.keep.days", 7) * 24L * 3600L * 1000L;
		for (File f : files) {
			// Only files directly in the folder are removed; subfolders and their files stay.
			if (f.isFile() && f.lastModified() < limit) {
				if (f.delete()) {
					logger.debug("Removed old file {}", f.getAbsolutePath());
				} else {
					logger.warn("Fail to remove old file {}", f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Files in subfolders count as well; a missing folder counts as 0 bytes.
	 */
	private long sizeOf(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long size = 0;
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				size += sizeOf(c);
			}
		}
		return size;
	}
}
