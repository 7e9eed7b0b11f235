package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.util.Attachment;

/**
 * Converts an attachment into another format for the browser (e.g. pdf to html)
 */
public interface AttachmentConverter {
	/**
	 * @return the result of the conversion for the client (such as the url of the converted file)
	 */
	String convert(Attachment att, DefaultWebEvent event);
}
