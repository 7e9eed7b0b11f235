package com.cyrelix.nea.core.io;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the commands of plugins: classes in the jars of the plugin folder, or on the class path
 * of the application.
 */
public class PluginController {
	private static final Logger logger = LoggerFactory.getLogger(PluginController.class);

	private final ClassLoader loader;

	/**
	 * @param pluginDir folder of the plugin jars; it may be missing
	 */
	public PluginController(File pluginDir) {
		List<URL> jars = new ArrayList<URL>();
		// listFiles returns null when the folder is missing or is not a directory. The loader then
		// has no jars and finds only classes on the application class path.
		File[] files = pluginDir.listFiles((dir, name) -> name.endsWith(".jar"));
		if (files != null) {
			for (File f : files) {
				try {
					jars.add(f.toURI().toURL());
				} catch (MalformedURLException e) {
					logger.error("Fail to load plugin " + f.getAbsolutePath(), e);
				}
			}
		}
		logger.info("Plugin folder {} with {} jars", pluginDir.getAbsolutePath(), jars.size());
		// The application class loader is the parent and is asked first, so a class on the class
		// path wins over a jar with the same name.
		this.loader = new URLClassLoader(jars.toArray(new URL[0]), PluginController.class.getClassLoader());
	}

	/**
	 * @param className class name of the command, e.g. "com.cyrelix.fair.FairCmd"
	 * @return a new instance of that command, or null when no plugin has it
	 */
	public Command findPluginCommand(String className) {
		Class<?> clazz;
		try {
			// Passing true runs the class's static initialiser on first load.
			clazz = Class.forName(className, true, loader);
		} catch (ClassNotFoundException e) {
			return null;
		}
		try {
			// A new instance is made on every call. The class needs a public no-argument
			// constructor and must implement Command, or a runtime exception is thrown.
			return (Command) clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new NDSRuntimeException("Fail to create plugin command " + className, e);
		}
	}
}
