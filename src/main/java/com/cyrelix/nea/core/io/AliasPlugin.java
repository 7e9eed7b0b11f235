package com.cyrelix.nea.core.io;

/**
 *Plugins that needs aliases for columns can implement this interface
 */
public interface AliasPlugin
{
	/**
	 * Returns the alias to use for this plugin's column.
	 */
	public String getAlias();
	
}
