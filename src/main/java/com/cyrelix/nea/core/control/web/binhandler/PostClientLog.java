/*
 * Stores client test timing reports in the b_fairtest table. init checks the table with a row
 * count and, when that query fails, creates the table and its sequence, which process needs before
 * inserting. process reads the request body, skips blank lines and expects exactly ten lines of
 * the form "label: value" in a fixed order. The static helpers cut off the label and, for times, a
 * trailing zone suffix before converting.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostClientLog implements BinaryHandler{
	private static final Logger log = LoggerFactory.getLogger(PostClientLog.class);
	
	/**
	 * Any error from the count query, not only a missing table, leads to the create attempt. A
	 * failed create ends initialisation with a runtime exception.
	 */
	public void init(ServletContext context) {
		try{
			QueryEngine.getInstance().doQueryInt("select count(*) from b_fairtest", new Object[0]);
		}catch(Throwable tx){
			try{
				QueryEngine.getInstance().executeUpdate("create table b_fairtest (id number(10) not null,ipaddr varchar2(80), caseid varchar2(255), begintime date, endtime date, interval number(10), userid varchar2(255), cnt number(10), duration number(10,4), mintime number(10,4), maxtime number(10,4), avgtime number(10,4) , primary key(id))");
				QueryEngine.getInstance().executeUpdate("create sequence seq_b_fairtest");
			}catch(Throwable tt){
				log.error("Fail to do update", tt);
				throw new NDSRuntimeException("Fail to create table b_fairtest:" + tt.getMessage());
			}
		}
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ArrayList<String> al = new ArrayList<String>();
		BufferedReader reader = request.getReader();
		String line;
		String ipAddr = request.getRemoteAddr();
		log.debug("---handling from " + ipAddr + ":");
		while((line=reader.readLine()) != null){
			if(Validator.isNull(line))
				continue;
			al.add(line);
			log.debug(line);
		}
		// Any other count of non-blank lines ends the request without storing anything or writing
		// a response body.
		if(al.size() != 10){
			log.debug("---fail to read above message, must be 11 lines!");
			return;
		}
		
		// i walks the lines in order: case id, begin time, end time, interval, user id, count,
		// duration, minimum, maximum and average time.
		int i = 0;
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String caseId = parseString(al.get(i++), ": ");
		// After the label and " +0800" are removed, the text must match yyyy-MM-dd HH:mm:ss, or
		// the parse exception leaves process.
		Date beginTime = parseTime(al.get(i++), ": ", " +0800", fmt);
		Date endTime = parseTime(al.get(i++), ": ", " +0800", fmt);
		double interval = parseNumber(al.get(i++), ": ");
		String userId = parseString(al.get(i++), ": ");
		double cnt = parseNumber(al.get(i++), ": ");
		double duration = parseNumber(al.get(i++), ": ");
		double minTime = parseNumber(al.get(i++), ": ");
		double maxTime = parseNumber(al.get(i++), ": ");
		double avgTime = parseNumber(al.get(i++), ": ");
		
		// The id comes from the database function get_sequences for this table. The caller's
		// remote address is stored with the ten parsed values.
		QueryEngine.getInstance().executeUpdate("insert into b_fairtest(id, ipaddr,caseid,begintime,endtime,interval,userid,cnt,duration,mintime,maxtime,avgtime) values(get_sequences('b_fairtest'),?,?,?,?,?,?,?,?,?,?,?)",
				new Object[]{ipAddr,caseId,beginTime,endTime,interval,userId, cnt, duration, minTime, maxTime,avgTime});
		
		log.debug("---saved log from " + ipAddr + "!");

	}
	
	/**
	 * The label is cut only when the prefix appears after position 0, so "User: u1" gives "u1". A
	 * line with no label, or one starting with ": ", is returned whole.
	 */
	static String parseString(String line, String prefix)throws Exception{
		int pos = line.indexOf(prefix);
		if(pos > 0)
			line = line.substring(pos+prefix.length());
		return line;
		
	}
	
	/**
	 * Uses the same label cut, then the rest must parse as a double, or NumberFormatException ends
	 * the request.
	 */
	static double parseNumber(String line, String prefix)throws Exception{
		int pos = line.indexOf(prefix);
		if(pos > 0)
			line = line.substring(pos+prefix.length());
		return Double.parseDouble(line);
	}
	
	/**
	 * A null prefix skips the label cut. Then the last occurrence of the suffix and everything
	 * after it are dropped, unless that occurrence is at position 0.
	 */
	static Date parseTime(String line, String prefix, String postfix, SimpleDateFormat fmt)throws Exception{
		int pos = prefix==null?-1:line.indexOf(prefix);
		if(pos > 0)
			line = line.substring(pos+prefix.length());
		pos = line.lastIndexOf(postfix);
		if(pos > 0)
			line = line.substring(0,pos);
		return fmt.parse(line);
		
	}

}
