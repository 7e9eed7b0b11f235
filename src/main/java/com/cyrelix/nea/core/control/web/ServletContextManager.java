package com.cyrelix.nea.core.control.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the application-wide actors by name, for example:
 * <ul>
 * <li>nea.configs - the Configurations of nea.properties</li>
 * <li>nea.web.webController - the ClientControllerWebImpl</li>
 * <li>nea.web.securityManager - the SecurityManagerWebImpl</li>
 * <li>nea.web.AttachmentManager - the AttachmentManager</li>
 * <li>nea.io.plugincontroller - the PluginController</li>
 * </ul>
 * The actors are registered once at start-up (StartupEngine) through setActor.
 */
public class ServletContextManager {
	/**
	 * Eager singleton, created when the class loads.
	 */
	private static final ServletContextManager instance = new ServletContextManager();

	/**
	 * ConcurrentHashMap accepts no null values, which is why setActor removes the name on a null
	 * actor. A null name throws NullPointerException.
	 */
	private final Map<String, Object> actors = new ConcurrentHashMap<String, Object>();

	public static ServletContextManager getInstance() {
		return instance;
	}

	/**
	 * @return the actor registered under name, or null when there is none
	 */
	public Object getActor(String name) {
		return actors.get(name);
	}

	/**
	 * Registers actor under name, replacing any earlier one; a null actor removes the name.
	 */
	public void setActor(String name, Object actor) {
		if (actor == null) {
			actors.remove(name);
		} else {
			actors.put(name, actor);
		}
	}
}
