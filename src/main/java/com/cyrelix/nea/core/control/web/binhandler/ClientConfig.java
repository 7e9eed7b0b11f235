package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryUtils;

import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientConfig implements BinaryHandler{

	public void init(ServletContext context) {
	}
	
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Returns a stored JSON configuration, named by the last URI segment, from ad_sql, or "{}"
		// when no entry exists.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=utf-8");
		PrintWriter writer = response.getWriter();
		// the last path segment names the ad_sql entry to return
	    String url = request.getRequestURI();
	    // For example, ".../ClientConfig/menu" yields "menu". A URI without "/" gives -1 + 1 = 0,
	    // so the whole URI becomes the name.
	    int point = url.lastIndexOf("/");
	    String sqlName = url.substring(point+1);
	    
	    String sql = " select value from ad_sql where name = ? ";
	    String joStr = QueryUtils.parseClobOrString(QueryEngine.getInstance().doQueryOne(sql, new Object[] {sqlName}));
	    
	    if(joStr != null) {
	    	// Content-Length counts UTF-8 bytes, not characters, to match the encoding set above.
	    	int contentLength = joStr.getBytes(Charset.forName("UTF-8")).length;
	    	response.setHeader("Content-Length", ""+contentLength);
	    	response.setHeader("Accept-Ranges", "bytes");
		    writer.print(joStr);
	    } else {
	    	joStr = "{}";
		    writer.print(joStr);
	    }
		writer.flush();
		writer.close();
	}

	
}
