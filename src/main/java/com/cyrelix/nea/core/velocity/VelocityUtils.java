package com.cyrelix.nea.core.velocity;

import org.apache.velocity.VelocityContext;

/**
 * Velocity helpers for the templates kept in ad_sql and table props. The templates are rendered with
 * the Velocity singleton (Velocity.evaluate), which initialises itself on first use; this class's
 * name is used as the log tag of those renderings.
 */
public final class VelocityUtils {

	private VelocityUtils() {
	}

	/**
	 * @return a new, empty context; callers put the variables their template reads (uid, id, ...)
	 */
	public static VelocityContext createContext() {
		// A fresh context each call, so variables set for one rendering never carry into another.
		return new VelocityContext();
	}
}
