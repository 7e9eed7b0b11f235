/*
 * A servlet at /inner/portal/execute that forwards each request to /servlets/binserv/Do in the
 * same web application.
 */
package com.cyrelix.nea.core.control.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

@WebServlet("/inner/portal/execute")
public class PortalExecute extends HttpServlet {
	private static final long serialVersionUID = 1116732114797693411L;

	public PortalExecute() {}

	/**
	 * Overriding the generic service skips HttpServlet's per-method dispatch, so every HTTP method
	 * is forwarded. The attribute is set before the forward so the target can read it.
	 */
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		request.setAttribute("/servlets/binserv/Do", "/servlets/binserv/Do");
		getServletContext().getRequestDispatcher("/servlets/binserv/Do").forward(request, response);
	}
}
