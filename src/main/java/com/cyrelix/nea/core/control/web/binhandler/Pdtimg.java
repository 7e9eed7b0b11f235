/*
 * Serves a product image by forwarding the request to an image path under the web root. The raw
 * query string is matched against product name or style name, and the lowest matching id is passed
 * to a plugin command that returns the image file name. A missing product, a missing file or a
 * failure falls back to the NOIMG path.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.io.PluginController;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSException;

import java.io.File;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pdtimg implements BinaryHandler {

	private static final Logger log = LoggerFactory.getLogger(Pdtimg.class);

	private static final String NOIMG = "/pdt/m/noimg.jpg";

	/**
	 * Finds getProductImage(int) on the plugin command by reflection at runtime. Any failure, such
	 * as a missing plugin or method, yields NOIMG.
	 */
	String getProductImage(int pdtId) {
		try {
			PluginController pc = (PluginController) WebUtils.getServletContextManager().getActor("nea.io.plugincontroller");
			Object cmd = pc.findPluginCommand("com.cyrelix.fair.FairCmd");
			Method method = cmd.getClass().getMethod("getProductImage", int.class);
			return (String) method.invoke(cmd, pdtId);

		} catch (Throwable t) {
			log.error("Fail to get product image by pdt id=" + pdtId, t);
			return NOIMG;
		}
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String imgurl = "";
		String name = request.getQueryString();
		if ("".equals(name) || null == name) {
			imgurl = NOIMG;
		} else {
			JSONArray ja = QueryEngine.getInstance().doQueryJSONArray("select id pdtId, name from m_product where name=? or stylename=? order by id", new Object[] { name, name });
			if (ja.length() > 0) {
				imgurl = this.getProductImage(ja.getJSONArray(0).getInt(0));
				// If the lookup failed it returns NOIMG itself. That becomes
				// /pdt/m//pdt/m/noimg.jpg, fails the file check below, and so also ends as NOIMG.
				if ("noimg.jpg".equals(imgurl)) {
					imgurl = NOIMG;
				} else {
					imgurl = "/pdt/m/" + imgurl;
					File file = new File(ConfigValues.WEB_ROOT + imgurl);
					if (!file.exists())
						imgurl = NOIMG;
				}
			} else {
				imgurl = NOIMG;
			}

			// Only this branch checks that the default image exists. A missing default raises an
			// error instead of forwarding to a missing path, while an empty query forwards to
			// NOIMG unchecked.
			if (NOIMG.equals(imgurl)) {
				File file = new File(ConfigValues.WEB_ROOT + imgurl);
				if (!file.exists())
					throw new NDSException("Not found " + NOIMG);
			}
		}

		request.getRequestDispatcher(imgurl).forward(request, response);
	}

	@Override
	public void init(ServletContext context) {

	}
}
