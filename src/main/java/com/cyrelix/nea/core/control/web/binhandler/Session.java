/*
 * Answers a session lookup with a JSON text body, taking the whole raw query string as the session
 * id and fetching the session from the security manager actor registered as
 * nea.web.securityManager. A found session yields every non-null property of its web user plus
 * uid, creationtime and uname; an unknown id yields uid -1 and creationtime 0 with no uname.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.control.web.SecurityManagerWebImpl;
import com.cyrelix.nea.core.control.web.ServletContextManager;
import com.cyrelix.nea.core.control.web.SessionInfo;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;

import java.io.PrintWriter;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Session implements BinaryHandler{
    public Session(){
        
    }
    
    public void init(ServletContext context){
        
    }
    
    
   public void process(HttpServletRequest request, HttpServletResponse response) throws Exception{
        
       String sessionId = request.getQueryString();
       ServletContextManager manager = WebUtils.getServletContextManager();
       SecurityManagerWebImpl se = (SecurityManagerWebImpl)manager.getActor("nea.web.securityManager");
       SessionInfo si = se.getSession(sessionId);
       JSONObject jo = new JSONObject();
       if (si != null){
           UserWebImpl userWeb = si.getUserWebImpl();
           if (userWeb != null){
               Set<Object> names = userWeb.propertyNames();
               for (Object key : names){
                   Object value = userWeb.getProperty((String)key);
                   if (value !=null){
                       jo.put((String)key, value);
                   }
               }
           }
           // These are put after the user properties, so they overwrite any property that has the
           // same key.
           jo.put("uid", si.getUserId());
           jo.put("creationtime", si.getCreationTime());
           jo.put("uname", si.getUserName());
       }else{
           jo.put("uid", -1);
           jo.put("creationtime", 0);
       }

       response.setHeader("Pragma", "no-cache");
       response.setHeader("Cache-Control", "no-cache,max-age=1");  
       response.setHeader("sip_status", "9999");
       response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT"); 
       response.addHeader("Access-Control-Allow-Credentials", "true");  
       
       response.setContentType("text/plain; charset=UTF-8");
       PrintWriter out = response.getWriter();
       out.print(jo.toString());
       
   }
}
