package com.cyrelix.nea.core.control.util;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a file to the browser, with the content type taken from the name the browser sees.
 */
public class FileDownload {
	private static final Logger logger = LoggerFactory.getLogger(FileDownload.class);

	public FileDownload() {
	}

	/**
	 * @param inline true: "Content-Disposition: inline" (the browser shows it when it can), false:
	 *          attachment (save as)
	 * @param srcFile the file to send
	 * @param destFileNames the first non-empty one is the name the browser sees, else the name of
	 *          srcFile
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response, boolean inline,
			File srcFile, String... destFileNames) throws Exception {
		// A directory or a missing path fails here, before any header is set.
		if (srcFile == null || !srcFile.isFile()) {
			throw new FileNotFoundException("File not found: " + (srcFile == null ? null : srcFile.getName()));
		}
		String fileName = srcFile.getName();
		if (destFileNames != null) {
			for (String name : destFileNames) {
				// Blank or null names are skipped; srcFile's own name is used when none is left.
				if (name != null && name.trim().length() > 0) {
					fileName = name;
					break;
				}
			}
		}
		// "report.pdf" gives "pdf", a name without a dot gives null, and "report." gives "", all
		// falling back to application/octet-stream when unknown.
		int dot = fileName.lastIndexOf('.');
		String contentType = Tools.getContentType(dot < 0 ? null : fileName.substring(dot + 1), "application/octet-stream");

		response.setContentType(contentType);
		response.setHeader("Content-Disposition", (inline ? "inline;" : "attachment;") + WebUtils.getContentDispositionFileName(fileName, request));
		// The length is always that of srcFile, whatever name the browser sees.
		response.setContentLengthLong(srcFile.length());
		logger.debug("send {} as {} ({})", srcFile.getAbsolutePath(), fileName, contentType);
		OutputStream os = response.getOutputStream();
		// The stream is flushed but not closed; the servlet container owns it.
		Files.copy(srcFile.toPath(), os);
		os.flush();
	}
}
