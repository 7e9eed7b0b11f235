/*
 * Serves resized copies of images under the web root, making them on demand with an external
 * command. process resolves the requested file under WEB_ROOT, refuses paths that leave it, and
 * calls createThumbnail when the sized copy is missing but the source exists. createThumbnail runs
 * one command per configured width and writes prefixed copies next to the source. The response is
 * the sized copy if present, otherwise the original, otherwise a placeholder, written through
 * Attach.writeFile.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.CommandExecuter;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Thumbnail create the thumbnail of image
 * The small image will be named to s_xxx.jpg, medium size image will be named to m_xxx.jpg
 * and large size image will be named to l_xxx.jpg
 */
public class Thumbnail implements BinaryHandler {

    private static final Logger log = LoggerFactory.getLogger(Thumbnail.class);
    @Override
    public void init(ServletContext servlet) {
    }

    public static void createThumbnail(File file) throws Exception {
        // When the setting yields null, three widths are used, and their position in the array
        // decides the prefix below.
        int[] widths = ConfigValues.getIntArray("portal.thumbnail.width", -1);
        if (widths == null) {
            widths = new int[] { 1024, 220, 64 };
        }

        // $NEADIR$/bin/convatt.cmd $DESTFILE$ $SRCFILE$ $WIDTH$ 
        String cmdTemplate = ConfigValues.get("portal.thumbnail_image_cmd", "$NEADIR$/bin/convatt.cmd $DESTFILE$ $SRCFILE$ $WIDTH$");

        String destDir = file.getParent();
        String fileName = file.getName();
        for (int i = 0; i < widths.length; i++) {
            int width = widths[i];
            String cmd = StringUtils.replace(cmdTemplate, "$WIDTH$", String.valueOf(width));
            // Index 0 gets l, 1 gets m, 2 gets s, 3 gets x, and any later index also gets s; with
            // the defaults, a.jpg yields l_a.jpg at 1024, m_a.jpg at 220 and s_a.jpg at 64.
            String size = "s";
            if (i == 0) {
                size = "l";
            } else if (i == 1) {
                size = "m";
            } else if (i == 2) {
                size = "s";
            } else if (i == 3) {
                size = "x";
            }
            String destFileName = size + "_" + fileName;
            cmd = StringUtils.replace(cmd, "$DESTFILE$", destDir
                    + File.separator + destFileName);
            cmd = StringUtils.replace(cmd, "$SRCFILE$", file.getAbsolutePath());
            cmd = StringUtils.replace(cmd, "$NEADIR$", ConfigValues.DIR_NEA_ROOT);
            // Every width of one source writes to the same log file.
            String logfile = ConfigValues.DIR_NEA_ROOT + "/tmp/thumb." + file.getName() + ".log";
            CommandExecuter exec = new CommandExecuter(logfile);
            // Commands run one after another; an exception stops the remaining widths and
            // propagates to the caller.
            exec.run(cmd);
        }
    }

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String image = request.getParameter("f");
        String size = request.getParameter("s");
        log.debug("Find f=" + image + ", and s=" + size);
        // A missing size, or one containing a path separator, falls back to s so the prefixed name
        // stays in the source's directory.
        if (Validator.isNull(size) || size.indexOf('/') >= 0 || size.indexOf('\\') >= 0) {
            size = "s";
        }
        File file = new File(ConfigValues.WEB_ROOT + "/" + image);
        String rootPath = new File(ConfigValues.WEB_ROOT).getCanonicalPath() + File.separator;
        // Both paths are canonical, so .. and links are resolved first; the trailing separator
        // keeps a sibling directory that shares the root's prefix from matching.
        if (!file.getCanonicalPath().startsWith(rootPath)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        File sizeFile = new File(file.getParent() + File.separator + size + "_" + file.getName());
        // 缩略图不存在且原图存在的情况下，才生成缩略图
        if ((!sizeFile.isFile() || !sizeFile.exists()) && file.isFile() && file.exists()) {
            // All configured sizes are generated, not only the requested one; a size such as q,
            // which matches no prefix, never gets a file, so the original is served.
            createThumbnail(file);
        }
        // 缩略图存在的情况下，直接返回，否则返回原图
        if (sizeFile.isFile() && sizeFile.exists()) {
            file = sizeFile;
        }

        if (!file.exists()) {
            file = new File(ConfigValues.WEB_ROOT + "/nea/core/images/" + size + "_noimg.jpg");
        }

        FileInputStream is = new FileInputStream(file);
        int contentLength = (int) file.length();
        Attach.writeFile(file.getName(), Attach.getFileExtension(file.getName()), contentLength, is, request, response);
    }
}
