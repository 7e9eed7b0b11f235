/*
 * Accepts a multipart upload, stores each form field both in a JSON object and as a request
 * attribute, and keeps the file part. It then finds the logged-in user and checks the naming
 * fields. The file is written under the web root's upload directory as uuid.ext inside
 * btype/folder. process wraps process0 so that any failure becomes a JSON reply with code -1,
 * while success replies with code 0 and the file's relative URL. getString requires each naming
 * field to be present and non-empty.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.control.event.NDSEventException;
import com.cyrelix.nea.core.control.web.PortalHttpSessionHelper;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

public class FileUpload implements BinaryHandler{
	/**
	 * One JSON content type is shared by the success reply and the error reply.
	 */
	private static final String CONTENT_TYPE = "text/json; charset=UTF-8";

	public FileUpload(){
	}
	
	@Override
	public void init(ServletContext context) {
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			// Any Throwable, checked or not, is caught here and reported as code -1 with the root
			// cause's message instead of propagating to the container.
			process0(request, response);
		}catch(Throwable tx){
			JSONObject jo = new JSONObject();
			jo.put("code", -1); 
			jo.put("message", StringUtils.getRootCause(tx).getMessage()); 
			writeResponse(response, jo);
		}
	}
	
	private void writeResponse(HttpServletResponse response, JSONObject jo) throws Exception{
		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		out.print(jo.toString());
	}
	
	/**
	 * 处理文件上传请求(multipart/form-data)
	 */
	@SuppressWarnings("rawtypes")
	private void process0(HttpServletRequest request, HttpServletResponse response) throws Exception{
		DiskFileItemFactory factory = new DiskFileItemFactory();
		Configurations conf = (Configurations)WebUtils.getServletContextManager().getActor("nea.configs");

		// Parts larger than this threshold are buffered in the repository directory rather than in
		// memory; for example, a setting of 10 gives 10*1024*8 = 81920 bytes.
		factory.setSizeThreshold(ConfigValues.UPLOAD_MAX_SIZE_FILE * 1024 * 8);
		factory.setRepository(new File(conf.getProperty("dir.tmp", "/portal/act.nea/tmp")));

		ServletFileUpload upload = new ServletFileUpload(factory);
		// Caps the whole request, not just the file; with a setting of 10 the limit is 10240
		// bytes, and parseRequest throws when it is exceeded.
		upload.setSizeMax(ConfigValues.UPLOAD_MAX_SIZE_FILE * 1024);

		List fileItems = upload.parseRequest(request);

		JSONObject jo = new JSONObject();
		Iterator iter = fileItems.iterator();
		FileItem fileItem = null;
		// A repeated field name keeps its last value, and if several file parts arrive only the
		// last one is written.
		while (iter.hasNext()) {
			FileItem item = (FileItem) iter.next();
			if (item.isFormField()) {
				jo.put(item.getFieldName(), item.getString());
				request.setAttribute(item.getFieldName(), item.getString());
			}else{
				fileItem = item;
			}
		}
		
		if(fileItem == null){
			throw new NDSEventException("未提供文件");
		}

	    //获取当前用户
	    UserWebImpl user = null;
	    // A JSESSIONID sent as a form field lets the session be rebuilt from the form body; if
	    // that gives no user or a guest, the request's own session is used instead.
	    String jsessionId = jo.optString("JSESSIONID");
	    if(Validator.isNotNull(jsessionId)){
	    	PortalHttpSessionHelper helper = new PortalHttpSessionHelper(jsessionId, request, response);
	    	helper.buildSession();
	    	user = helper.getUserWeb();
	    	if(user == null || user.isGuest()){
	    		user = (UserWebImpl)WebUtils.getSessionContextManager(request.getSession(true)).getActor("nea.web.authorization");
	    	}
	    }else{
	    	user = (UserWebImpl)WebUtils.getSessionContextManager(request.getSession(true)).getActor("nea.web.authorization");
	    }
	    if(user == null || user.isGuest()){
	    	throw new NDSException("请先登录");
	    }
	    
		// Each of these throws when its field is missing or empty, so the path below is never
		// built with a blank part.
		String btype = getString(jo, "btype");
		String folder = getString(jo, "folder");
		String uuid = getString(jo, "uuid");
		String ext = getString(jo, "ext");
		//安全性检测
		if(btype.contains(".") || btype.contains("\\") || btype.contains("/")){
			throw new NDSException("btype参数含有非法字符:"+btype);
		}
		if(uuid.contains(".") || uuid.contains("\\") || uuid.contains("/")){
			throw new NDSException("uuid参数含有非法字符:"+uuid);
		}
		if(ext.contains(".") || ext.contains("\\") || ext.contains("/")){
			throw new NDSException("ext参数含有非法字符:"+ext);
		}
		// a servlet container serving the web root runs jsp/jspx files as code
		if(ext.toLowerCase().startsWith("jsp")){
			throw new NDSException("ext参数不允许为服务端脚本:"+ext);
		}
		if(folder.contains(".") || folder.contains("\\") || folder.contains("/")){
			throw new NDSException("folder参数含有非法字符:"+folder);
		}
		if(folder.startsWith("/")){
			folder = folder.substring(1);
		}
		// Example: btype "avatar", folder "u1", uuid "abc" and ext "png" give
		// WEB_ROOT/upload/avatar/u1/abc.png and the URL /upload/avatar/u1/abc.png.
		String svrPath = ConfigValues.WEB_ROOT+"/upload/" + btype+"/"+folder;
		File f = new File(svrPath);
		if (!f.exists()) {
			// mkdirs also creates any missing parent levels.
			f.mkdirs();
		}

		String absFileName = svrPath + File.separator + uuid +"."+ext;
		fileItem.write(new File(absFileName));

		JSONObject ret = new JSONObject();
		ret.put("code", 0); 
		ret.put("message", "ok"); 
		ret.put("url", "/upload/" + btype+"/"+folder+"/"+uuid +"."+ext); 
		writeResponse(response, ret);
	}

	private String getString(JSONObject jo, String param) throws Exception{
		String v = jo.optString(param);
		if(Validator.isNull(v)){
			throw new NDSException("需要参数:"+param);
		}
		return v;
	}
}
