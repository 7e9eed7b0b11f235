/*
 * Serves JSON commands posted in the request body. It parses the body, refuses guest users and
 * passes the JSON and a DefaultEventContext to AjaxUtils.handle. It always writes a Result back as
 * JSON text, and every failure, from an empty body to any Throwable, becomes a Result with code -1
 * rather than a thrown error.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.control.event.DefaultEventContext;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.util.Result;
import com.cyrelix.nea.core.control.web.SessionContextManager;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.Validator;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Handle implements BinaryHandler{
    private static final Logger log = LoggerFactory.getLogger(Handle.class);

	public Handle(){
	}

	@Override
	public void init(ServletContext context) {
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Each branch below assigns result, so it is never null when serialized at the end.
		Result result = null;
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain; charset=UTF-8");
	    PrintWriter out = response.getWriter();
	    
	    String jsonObj = WebUtils.getRequestBody(request);
	    // An empty body is answered at once, without parsing.
	    if(Validator.isNull(jsonObj)){
	    	result = new Result();
	    	result.setMessage("empty data");
	    	result.setCode(-1);
	    }else{
		    String callBackEvent = null;
		    Locale locale = TableManager.getDefaultSysLocale();
		    long currentTime = System.currentTimeMillis();
		    try{
		    	JSONObject jo = new JSONObject(jsonObj);
		    	// The getString fallback runs even when callbackEvent is present, so a body with
		    	// no command key always lands in the catch with callBackEvent still null.
		    	callBackEvent = jo.optString("callbackEvent", jo.getString("command"));
		    	
		    	//验证用户是否登录
		    	//用户的session里应该有SessionContextManager对象,里面有相关属性(比如"nea.web.authorization")
		    	SessionContextManager scmanager = WebUtils.getSessionContextManager(request.getSession());
		    	UserWebImpl usr = (UserWebImpl)scmanager.getActor("nea.web.authorization");
		    	
		    	// A guest gets a -1 result that carries the callback event, and the command is not
		    	// run.
		    	if(usr.isGuest()){
					result = new Result();
			    	result.setMessage("please login first");
			    	result.setCode(-1);
			    	if(callBackEvent != null)
			    		result.setCallbackEvent(callBackEvent);
		    	}else{
			    	DefaultEventContext context = new DefaultEventContext(request, response);
			    	result = AjaxUtils.handle(jo, context);
			    	// Elapsed milliseconds are divided by 1000.0, so 1500 ms logs as 1.5 s.
			    	log.debug("Duration:" + (System.currentTimeMillis() - currentTime)/1000.0 + " s");
		    	}
		    }catch(Throwable t){
		    	// Throwable is caught, so parse errors, a missing session actor and handler
		    	// failures all end here, with a message localized to the system default locale.
		    	log.error("failed to handle: " + jsonObj, t);
		    	result = new Result();
		    	result.setMessage(WebUtils.getExceptionMessage(t, locale));
		    	result.setCode(-1);
		    	if(callBackEvent != null)
		    		result.setCallbackEvent(callBackEvent);
		    }
	    }
		
		String message = result.toJSONString();
		out.print(message);
		out.flush();
	}
}
