package com.cyrelix.nea.core.control.web.binhandler;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every implementation shown leaves init empty and does all its work in process.
 */
public interface BinaryHandler {
	/**
	 * initializes the handler with the servlet context
	 */
	public void init(ServletContext context);
	
	/**
	 * handles a binary request
	 */
	public void process(HttpServletRequest request, HttpServletResponse response)
		throws Exception;
}
