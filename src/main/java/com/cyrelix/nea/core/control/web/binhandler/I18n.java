/*
 * Answers front-end requests for translated text. The module and locale key are cut from the last
 * URI segment, and the matching JSON string is fetched from DatabaseMessageResourcesManager. init
 * must run first, since it sets the manager.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.struts.DatabaseMessageResourcesManager;

import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用来处理前端对国际化资源的请求
 */
public class I18n implements BinaryHandler {

	private static final Logger log = LoggerFactory.getLogger(I18n.class);

	private DatabaseMessageResourcesManager dmrm;

	public I18n(){
	}

	@Override
	public void init(ServletContext context) {
		dmrm = DatabaseMessageResourcesManager.getInstance();
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception{
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter writer = response.getWriter();
		String url = request.getRequestURI();
		int point = url.lastIndexOf("/");
		String cut = url.substring(point + 1);
		// The module is the text before the first dot, so core.zh_CN.json gives core and a
		// localeKey of zh_CN. A segment with fewer than two dots throws
		// StringIndexOutOfBoundsException.
		String module = cut.substring(0, cut.indexOf("."));
		log.debug("module = " + module);
		String localeKey = cut.substring(cut.indexOf(".") + 1, cut.indexOf(".", cut.indexOf(".") + 1));
		log.debug("localeKey = " + localeKey);
		String jo = dmrm.getFrontEndJSONString(localeKey, module);
		if(jo != null){
			// The length is counted in UTF-8 bytes, not characters, to match the declared charset.
			int contentLength = jo.getBytes(Charset.forName("UTF-8")).length;
			response.setHeader("Content-Length", contentLength + ""); 
			response.setHeader("Accept-Ranges", "bytes"); 
			log.debug("Content-Length = " + contentLength);
			writer.print(jo);
		}else{
			// With no data, a plain text note naming both keys is written instead.
			writer.print("条件为：localeKey = " + localeKey + ", module = " + module + " 时，从数据库查询到的数据为空");
		}
		writer.flush();
		writer.close();
	}
	
}
