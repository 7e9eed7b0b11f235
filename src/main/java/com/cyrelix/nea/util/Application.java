package com.cyrelix.nea.util;

/**
 * A part of the program that is started and stopped with it.
 */
public interface Application {

	/**
	 * Called once when the program starts.
	 */
	void startup();

	/**
	 * Called once when the program stops.
	 */
	void shutdown();
}
