package com.cyrelix.nea.core.io;

/**
 *Plugins that needs some initialization at start/end of lifecycle
 */
public interface PluginLifecycleListener
{
	/**
	 * Called when the plugin has been loaded.
	 */
	public void pluginLoaded();

	/**
	 * Called when the plugin is destroyed.
	 */
	public void pluginDestroyed();
}
