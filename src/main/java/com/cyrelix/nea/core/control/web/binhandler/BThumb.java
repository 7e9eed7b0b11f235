/*
 * Serves image thumbnails from DIR_NEA_ROOT/upload and creates them on demand. process maps "f"
 * and the size prefix "s" (default "s") to the file "s_name" beside the image. If that file is
 * missing, createThumbnail runs an external command to make the l, m and s variants. It then falls
 * back to the original, then to an "s_noimg.jpg" placeholder, and streams the result through
 * Attach.writeFile.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.CommandExecuter;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BThumb implements BinaryHandler{
	private static final Logger log = LoggerFactory.getLogger(BThumb.class);

	public void init(ServletContext context){

	}

	/**
	 * whether file f lies inside folder dir
	 */
	private static boolean isInFolder(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	public static void createThumbnail(File file) throws Exception {
		// Any configured width list whose length is not 3 is replaced by 1024, 220 and 64, which
		// map in order to the prefixes l, m and s.
		int[] widths = ConfigValues.getIntArray("portal.thumbnail.width", -1);
		if(widths == null || widths.length != 3){
			widths = new int[]{1024, 220, 64};
		}
		String cmdTemplate = ConfigValues.get("portal.thumbnail_image_cmd", "$NEADIR$/bin/convatt.cmd $DESTFILE$ $SRCFILE$ $WIDTH$");

		String destDir = file.getParent();
		String fileName = file.getName();
		for (int i=0; i<widths.length; i++) {
			int width = widths[i];
			// Each pass fills the template's $WIDTH$, $DESTFILE$, $SRCFILE$ and $NEADIR$
			// placeholders, then runs it with a log file per image.
			String cmd = StringUtils.replace(cmdTemplate, "$WIDTH$", String.valueOf(width));
			String size = "s";
			
			if (i==0) {
				size = "l";
			} else if (i==1) {
				size = "m";
			} else if (i==2) {
				size = "s";
			}
			String destFileName = size+"_"+fileName;
			cmd = StringUtils.replace(cmd, "$DESTFILE$", destDir+File.separator+destFileName);
			cmd = StringUtils.replace(cmd, "$SRCFILE$", file.getAbsolutePath());
			cmd = StringUtils.replace(cmd, "$NEADIR$", ConfigValues.DIR_NEA_ROOT);
			String logfile = ConfigValues.DIR_NEA_ROOT+"/tmp/thumb."+file.getName()+".log";
			CommandExecuter exec = new CommandExecuter(logfile);
			exec.run(cmd);
		}
	}

	/**
	 * f: filename
	 * s: size
	 */
	public void process(HttpServletRequest request, HttpServletResponse response)
		throws Exception{
		String image = request.getParameter("f");
		String size = request.getParameter("s");
		log.debug("Find f="+image+", and s="+size);
		
		if (Validator.isNull(size)) {
			size = "s";
		}
		// Every ".." is removed from the requested path before it is joined to the upload root.
		image = StringUtils.replace(image,"..","");
		

		File file = new File(ConfigValues.DIR_NEA_ROOT+"/upload/"+image);
		
		File sizeFile = new File(file.getParent()+File.separator+size+"_"+file.getName());
		// A size containing a separator would move the variant out of the image's folder, so it is
		// rejected.
		if (!isInFolder(file.getAbsoluteFile().getParentFile(), sizeFile)) {
			throw new IllegalArgumentException("invalid size:"+size);
		}
		// Generation runs only when the variant is missing and the original image exists.
		if(!sizeFile.isFile() || !sizeFile.exists()){
			if (file.isFile() && file.exists()) {
				createThumbnail(file);
			}
		}
		if (!sizeFile.isFile() || !sizeFile.exists()) {
			sizeFile = file;
		}
		if (!sizeFile.exists()){
			// The placeholder name is also built from size, so its path is checked against the
			// upload root.
			sizeFile = new File(ConfigValues.DIR_NEA_ROOT+"/upload/"+size+"_noimg.jpg");
			if (!isInFolder(new File(ConfigValues.DIR_NEA_ROOT+"/upload"), sizeFile)) {
				throw new IllegalArgumentException("invalid size:"+size);
			}
		}

		FileInputStream is = new FileInputStream(sizeFile);
		
		int contentLength = (int)sizeFile.length();

		Attach.writeFile(sizeFile.getName(), Attach.getFileExtension(sizeFile.getName()), contentLength,is, request,response);
	}

}
