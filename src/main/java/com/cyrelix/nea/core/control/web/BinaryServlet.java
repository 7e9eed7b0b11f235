/*
 * Dispatches each request under /servlets/binserv/ to a BinaryHandler chosen by the first path
 * segment, and that handler writes the response itself. service checks the segment, and getHandler
 * turns it into a cached instance. Instances are created lazily, once per name, and shared by all
 * requests through the handlers map. Each instance is initialised with the servlet context before
 * any request can reach it. Unknown or invalid names get 404, and handler failures get 500 while
 * the response is still uncommitted.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.control.web.binhandler.BinaryHandler;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /servlets/binserv/&lt;Name&gt;[/...]: runs the BinaryHandler &lt;Name&gt; of package
 * com.cyrelix.nea.core.control.web.binhandler, one instance per name, initialised once with the
 * servlet context. The rest of the path is left to the handler (e.g. I18n reads the last segment).
 */
@WebServlet(name = "binserv", urlPatterns = "/servlets/binserv/*")
public class BinaryServlet extends HttpServlet {
	private static final long serialVersionUID = -6271592039432866530L;

	private static final Logger logger = LoggerFactory.getLogger(BinaryServlet.class);

	private static final String HANDLER_PACKAGE = "com.cyrelix.nea.core.control.web.binhandler.";

	/**
	 * the leap binary handlers (ImportDashboard), looked up when the name is not in HANDLER_PACKAGE
	 */
	private static final String LEAP_HANDLER_PACKAGE = "cn.lannolin.leap.exportandimport.";

	/**
	 * Cache keyed by simple handler name, with no entries ever removed; the concurrent map lets
	 * the first lookup in getHandler read it without taking the lock.
	 */
	private final Map<String, BinaryHandler> handlers = new ConcurrentHashMap<String, BinaryHandler>();

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String name = getHandlerName(request.getPathInfo());
		if (name == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		BinaryHandler handler = getHandler(name);
		if (handler == null) {
			logger.debug("Binary handler not found: {}", name);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			handler.process(request, response);
		} catch (Exception e) {
			logger.error("Fail to process " + request.getRequestURI(), e);
			// Once the handler has committed output, sendError would throw IllegalStateException,
			// so in that case the failure is only logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * @return the first segment of the path info, when it is a simple class name
	 */
	private static String getHandlerName(String pathInfo) {
		if (pathInfo == null) {
			return null;
		}
		// For "/I18n/zh": p is "I18n/zh", slash is 4 and name is "I18n".
		String p = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
		int slash = p.indexOf('/');
		String name = slash < 0 ? p : p.substring(0, slash);
		// Only Java identifier characters pass, so a dot or slash in the segment returns null and
		// the name cannot reach a class outside the two packages.
		if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return null;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return null;
			}
		}
		return name;
	}

	private BinaryHandler getHandler(String name) throws ServletException {
		BinaryHandler handler = handlers.get(name);
		if (handler != null) {
			return handler;
		}
		// Re-checked under the lock so two threads that miss at the same time create only one
		// instance.
		synchronized (handlers) {
			handler = handlers.get(name);
			if (handler != null) {
				return handler;
			}
			Class<?> clazz;
			try {
				// The binhandler package is tried first, so a name present in both packages
				// resolves there.
				clazz = Class.forName(HANDLER_PACKAGE + name, true, BinaryServlet.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				try {
					clazz = Class.forName(LEAP_HANDLER_PACKAGE + name, true, BinaryServlet.class.getClassLoader());
				} catch (ClassNotFoundException e2) {
					return null;
				}
			}
			// A class that is not a handler, or is abstract, gives null and nothing is cached, so
			// the lookup repeats on the next request.
			if (!BinaryHandler.class.isAssignableFrom(clazz) || Modifier.isAbstract(clazz.getModifiers())) {
				return null;
			}
			try {
				handler = (BinaryHandler) clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ServletException("Fail to create binary handler " + name, e);
			}
			// init runs before put, so the unlocked lookup never returns an uninitialised handler;
			// if init throws, nothing is cached.
			handler.init(getServletContext());
			handlers.put(name, handler);
			return handler;
		}
	}
}
