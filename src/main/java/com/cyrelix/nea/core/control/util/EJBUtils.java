package com.cyrelix.nea.core.control.util;

import com.cyrelix.nea.core.control.web.ServletContextManager;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSRuntimeException;

/**
 * Access to the application's shared objects from the command layer.
 */
public class EJBUtils {

	/**
	 * @return the configuration of the application (nea.properties, actor "nea.configs"); use
	 *         getConfigurations("schema") for the "schema.*" settings
	 */
	public static Configurations getApplicationConfig() {
		// Fails fast when the actor is missing, so callers never need to check for null.
		Configurations conf = (Configurations) ServletContextManager.getInstance().getActor("nea.configs");
		if (conf == null) {
			throw new NDSRuntimeException("Application configuration (nea.configs) not loaded");
		}
		return conf;
	}
}
