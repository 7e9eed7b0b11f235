package com.cyrelix.nea.core.control.web.binhandler;

/**
 * 手机请求
 *
 */
public class Phone extends Request {
	

}
