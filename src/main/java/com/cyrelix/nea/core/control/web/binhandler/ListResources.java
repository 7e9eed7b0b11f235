/*
 * Writes the "result" value of the first object in a JSON array message as the response body. If
 * parsing fails, it logs the message and writes an empty JSON array.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListResources extends Fair {
	private static final Logger log = LoggerFactory.getLogger(ListResources.class);	
	protected void printMessage(String message, HttpServletResponse response) throws IOException {
		String resstr = null;
		try{
			JSONArray trans = new JSONArray(message);
			JSONObject one = trans.getJSONObject(0);
			Object res = one.opt("result");
			// A missing "result" makes opt return null, so toString throws; the catch below turns
			// that into "[]".
			resstr = res.toString();
		}catch(Throwable tx){
			log.error("Fail to parse message to valid json object:" + message, tx);
			resstr = "[]";
		}
		PrintWriter out = response.getWriter();
		out.print(resstr);
		
	}	
}
