package com.cyrelix.nea.core.query;

import java.util.Enumeration;

/**
 * The attributes of one user's session that queries may read: as $NAME$ variables in SQL
 * fragments (see {@link QueryUtils#replaceVariables(String, QuerySession)}) and as #{name}
 * parameters of SQL templates.
 */
public interface QuerySession {

	public String getId();

	/**
	 * Names match exactly here; $NAME$ lookup tries the upper and lower case forms itself.
	 */
	public Object getAttribute(String name);

	public Enumeration<String> getAttributeNames();

	public void setAttribute(String name, Object value);
}
