/*
 * Ends a web session and answers with a small JSON object holding a numeric code and a message.
 * For a guest actor, logout works through a "usertoken" request parameter whose stored session is
 * cleared. For other users the regular session logout runs. Each outcome, including a caught
 * exception, ends in writeReponse. Code 0 means success, -1 an unknown token or a failure, and -2
 * a missing token.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.control.web.SessionContextManager;
import com.cyrelix.nea.core.control.web.SessionUtils;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.rest.SipStatus;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logout implements BinaryHandler {
	private Logger logger = LoggerFactory.getLogger(Logout.class);

	public Logout() {
	}

	@Override
	public void init(ServletContext context) {
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			SessionContextManager scmanager = WebUtils.getSessionContextManager(request.getSession());
			UserWebImpl usr = (UserWebImpl) scmanager.getActor("nea.web.authorization");
			if (usr.isGuest()) {
				String token = request.getParameter("usertoken");
				if (Validator.isNotNull(token)) {
					long cnt = SessionUtils.clearRedisTokenSession(token);
					// A positive count means a stored session matched the token, and zero is
					// reported as an invalid token.
					if (cnt > 0) {
						boolean isFromUserCenter = Tools.getBoolean(request.getParameter("usercenter"), false);
						// The user-center logout runs only when the token belongs to a user-center
						// login and the request does not itself say usercenter=true, so a call
						// coming from the user center is not sent back there.
						if (!isFromUserCenter && SessionUtils.isFromUserCenter(token)) {
							SessionUtils.logoutUserCenter(token, request);
						}
						writeReponse(0, "Success", response);
					} else
						writeReponse(-1, "Invalid token:" + token, response);
				} else
					writeReponse(-2, "No token", response);

			} else {
				SessionUtils.logout(request, response);

				writeReponse(0, "Success", response);
			}

		} catch (Exception e) {
			logger.error("Fail to logout ", e);
			writeReponse(-1, "Logout failed:" + e.getLocalizedMessage(), response);
		}

	}

	/**
	 * Marks every answer, error codes included, with the success sip status. It sends no-cache
	 * headers so clients do not reuse an earlier result.
	 */
	private void writeReponse(int code, String message, HttpServletResponse response) throws Exception {
		response.setContentType("text/plain; charset=UTF-8");
		response.setHeader("sip_status", SipStatus.SUCCESS.toString());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache,max-age=1");
		response.setHeader("Expires", "Web, 22 Jul 2020 00:00:00 GMT");
		PrintWriter out = response.getWriter();
		out.print(new JSONObject()
				.put("code", code)
				.put("message", message)
				.toString());

	}

}
