package com.cyrelix.nea.core.control.web.binhandler;

/**
 * /servlets/binserv/GetFile?filename=&lt;name&gt;: shows the file &lt;name&gt; of the signed-in
 * user's folder in the browser (inline), such as the output of the web shell command "tail".
 */
public class GetFile extends Download {

	/**
	 * True makes Download send the file for display in the browser instead of as a saved download.
	 */
	@Override
	protected boolean isInline() {
		return true;
	}
}
