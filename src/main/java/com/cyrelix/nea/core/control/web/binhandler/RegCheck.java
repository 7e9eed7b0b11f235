/*
 * Answers registration form checks with a one-line JavaScript call chosen by the "a" parameter.
 * "u" checks that a user name is given and unused, "e" that an email is unused, and "p" rates
 * password strength. Results go out as codes passed to setError or setPwdWeak, and any other
 * action writes nothing.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.security.pwd.PwdStrength;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegCheck implements BinaryHandler {

	public RegCheck() {
	}

	@Override
	public void init(ServletContext context) {
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String action = request.getParameter("a");
		
		if("u".equals(action)){
			String userName = request.getParameter("username");
			if(Validator.isNull(userName)){
				print("setError(10)",response);
				return;
			}
			// A count that cannot be read as an int gives -1, which is treated like an unused
			// name.
			int cnt = Tools.getInt(QueryEngine.getInstance().doQueryOne("select count(*) from users where name=?", new Object[]{userName}),-1);
			if(cnt > 0){
				print("setError(14)",response);
				return;
			}
			print("setError(0)",response);
			return;
		}else if("p".equals(action)){
			String pwd = request.getParameter("pwd");
			int code = PwdStrength.check(pwd);
			int errCode = 0;
			// Strength codes are swapped for the page: 1 becomes 2, 2 becomes 1, and every other
			// value becomes 0.
			switch(code){
				case 1:
					errCode = 2;
					break;
				case 2:
					errCode = 1;
					break;
				default:
					errCode = 0;
			}
			print("setPwdWeak(" + errCode +")", response);
		}else if("e".equals(action)){
			String email = request.getParameter("email");
			// Unlike the user name, an empty email is not rejected first and goes straight to the
			// count query.
			int cnt = Tools.getInt(QueryEngine.getInstance().doQueryOne("select count(*) from users where email=?", new Object[]{email}),-1);
			if(cnt > 0){
				print("setError(32)",response);
				return;
			}
			print("setError(0)",response);
		}
		
	}

	/**
	 * Sent as text/javascript so the page can run the returned call directly.
	 */
	private void print(String script, HttpServletResponse response) throws Exception {
		response.setContentType("text/javascript; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println(script);
		
	}

}
