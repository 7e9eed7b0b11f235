/*
 * Puts CORS headers on responses through ConfigUtil.corsConfig. A preflight OPTIONS request gets a
 * no-op chain, so it never reaches later filters or the servlet, and is answered 200. Any other
 * request hands the real chain to corsConfig, which then decides how the request goes on.
 */
package com.cyrelix.nea.core.control.web.filter;

import com.cyrelix.config.ConfigUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 跨域过滤器：为每个响应加上跨域头（ConfigUtil.corsConfig），预检请求 OPTIONS 直接返回
 */
public class AppCorsFilter implements Filter {

	public AppCorsFilter() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if ("OPTIONS".equalsIgnoreCase(((HttpServletRequest) request).getMethod())) {
			ConfigUtil.corsConfig(request, response, (req, resp) -> {
			});
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_OK);
			return;
		}
		ConfigUtil.corsConfig(request, response, chain);
	}

	@Override
	public void destroy() {
	}
}
