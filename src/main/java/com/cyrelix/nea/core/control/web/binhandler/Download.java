package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.control.util.FileDownload;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /servlets/binserv/Download?filename=&lt;name&gt;[&amp;token=...][&amp;schema=...]: sends the file
 * &lt;name&gt; of the signed-in user's folder (UserWebImpl.getWebFolder(), where the export
 * commands write) as an attachment. token and schema are read by the session filter.
 */
public class Download implements BinaryHandler {
	private static final Logger logger = LoggerFactory.getLogger(Download.class);

	public Download() {
	}

	@Override
	public void init(ServletContext context) {
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		UserWebImpl userWeb = WebUtils.getUser(request);
		// Guests get 403 before any file is touched.
		if (userWeb == null || userWeb.isGuest()) {
			writeError(HttpServletResponse.SC_FORBIDDEN, "Please login first", response);
			return;
		}
		// Names with a path separator or ".." are refused, so the file stays inside the user's
		// folder; for example, "../x" gets 400.
		String fileName = request.getParameter("filename");
		// only a plain name inside the user's folder
		if (Validator.isNull(fileName) || fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
			writeError(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name", response);
			return;
		}
		// getWebFolder creates the folder if it is missing, so an unknown name ends in 404.
		File file = new File(userWeb.getWebFolder(), fileName);
		// isFile also refuses directories.
		if (!file.isFile()) {
			logger.debug("File not found: {}", file.getAbsolutePath());
			writeError(HttpServletResponse.SC_NOT_FOUND, "File not found: " + fileName, response);
			return;
		}
		new FileDownload().processRequest(request, response, isInline(), file, fileName);
	}

	/**
	 * @return false: the browser saves the file
	 */
	protected boolean isInline() {
		// Subclasses return true to have the browser show the file instead.
		return false;
	}

	/**
	 * Status and content type are set before getWriter so that the charset applies to the writer.
	 */
	private void writeError(int status, String message, HttpServletResponse response) throws Exception {
		response.setStatus(status);
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(message);
		out.flush();
	}
}
