/*
 * Forwards the request to a file under the web root, taking its path from parameter c or, failing
 * that, p. A path is used only if its canonical form is an existing file inside the web root whose
 * first segment is not WEB-INF or META-INF; if neither qualifies, an NDSException is thrown.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Res implements BinaryHandler{
    @Override
    public void init(ServletContext context) {
        
    }
    
    public void process(HttpServletRequest request, HttpServletResponse response) throws Exception{
      String imgurl = "";
      String cimgurl = request.getParameter("c");
      String pimgurl = request.getParameter("p");
      
      // c wins when both qualify; p is tried only when c is absent or rejected.
      if (isPublicResource(cimgurl)){
        imgurl = cimgurl;
      }else if (isPublicResource(pimgurl)){
        imgurl = pimgurl;
      }else{
        throw new NDSException("Not found img :" + request.getQueryString().replaceAll("%2F", "/"));
      }
      
      request.getRequestDispatcher(imgurl).forward(request, response);
    }

    private static boolean isPublicResource(String url) throws IOException {
      if (!Validator.isNotNull(url)) return false;
      Path base = new File(ConfigValues.WEB_ROOT).getCanonicalFile().toPath();
      File f = new File(ConfigValues.WEB_ROOT + url).getCanonicalFile();
      Path p = f.toPath();
      // Canonical paths have '..' and links resolved, so a value like /../x lands outside base and
      // is rejected the same way as a missing file.
      if (!p.startsWith(base) || !f.exists()) return false;
      Path rel = base.relativize(p);
      // An empty relative path means the web root itself, which is accepted.
      if (rel.getNameCount() == 0) return true;
      String first = rel.getName(0).toString();
      return !first.equalsIgnoreCase("WEB-INF") && !first.equalsIgnoreCase("META-INF");
    }


   
}
