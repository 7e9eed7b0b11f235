/*
 * Servlet filter that picks a request wrapper by content type. Multipart and URL-encoded form
 * requests get XSSNormalRequestWrapper, JSON requests get XSSBodyRequestWrapper, and anything else
 * passes through unchanged. Servlet paths in the ignore set skip wrapping entirely.
 */
package com.cyrelix.nea.core.control.web.filter;

import com.cyrelix.nea.util.Validator;

import java.io.IOException;
import java.util.HashSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class XSSFilter implements Filter {

	/**
	 * Exact servlet paths exempt from wrapping; filled in init before any doFilter call.
	 */
	private HashSet<String> ignores = new HashSet<String>();


	public void init(FilterConfig filterConfig) throws ServletException {
		ignores.add("/servlets/QueryInputHandler");
		ignores.add("/control");
	}


	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
			throws IOException,ServletException  {

		HttpServletRequest httpRequest = (HttpServletRequest)request;
		String path = httpRequest.getServletPath();
		String contentType = httpRequest.getContentType();
		
		// Checked before the content type, so an ignored path such as /control passes through
		// unwrapped even with a JSON body.
		if(ignores.contains(path)) {
			chain.doFilter(request, response);
		}else if((Validator.isNotNull(contentType)&&contentType.contains("multipart/form-data"))){
			XSSNormalRequestWrapper xssNormalRequestWrapper = new XSSNormalRequestWrapper((HttpServletRequest) request);
			chain.doFilter(xssNormalRequestWrapper, response);
		}else if(Validator.isNotNull(contentType)&&contentType.contains("application/x-www-form-urlencoded")) {
			XSSNormalRequestWrapper xssNormalRequestWrapper = new XSSNormalRequestWrapper((HttpServletRequest) request);
			chain.doFilter(xssNormalRequestWrapper, response);
		}else if(Validator.isNotNull(contentType)&&contentType.contains("application/json")) {
			XSSBodyRequestWrapper xssBodyRequestWrapper = new XSSBodyRequestWrapper((HttpServletRequest) request);
			chain.doFilter(xssBodyRequestWrapper, response);
		}else {
			chain.doFilter(request, response);
		}
	}


	/**
	 * 销毁
	 */
	public void destroy() {
	}
}
