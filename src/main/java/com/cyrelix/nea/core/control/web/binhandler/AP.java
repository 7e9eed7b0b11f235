/*
 * An empty subclass that inherits all of its behaviour from Request.
 */
package com.cyrelix.nea.core.control.web.binhandler;

public class AP extends Request {
	
}
