/*
 * Answers /login/token by loading language settings and returning an HTML page whose script sends
 * the browser to the configured portal URL.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.config.ConfigUtil;
import com.cyrelix.config.Constant;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

/**
 * Servlet implementation class TokenLoginServlet
 */
@WebServlet("/login/token")
public class TokenLoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Overriding service means every HTTP method gets the same redirect page.
	 */
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html; charset=UTF-8"); // 设置返回类型
		PrintWriter out = response.getWriter();

		String url = "/home";
		// Replaces the /home default, so the portal URL from Constant is always used.
		url = Constant.portalUrl;

		ConfigUtil.loadLanguage();

		out.println("<script>window.location.href=\"" + url + "\"</script>");

		out.flush();
	}

}
