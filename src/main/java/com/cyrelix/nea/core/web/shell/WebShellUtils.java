/*
 * Maps lower-case aliases to ShellCmd classes found by a Spring class-path scan of this package
 * and its subpackages for @Shell types. The map is built once, on the first lookup, and only read
 * after that; getCommand trims and lower-cases the alias and makes a fresh instance each call.
 */
package com.cyrelix.nea.core.web.shell;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds the web shell commands: the {@link Shell} classes of this package, indexed by every alias
 * (lower case) on first use.
 */
public class WebShellUtils {
	private static final Logger logger = LoggerFactory.getLogger(WebShellUtils.class);

	/**
	 * Null until the first lookup; volatile so a thread that sees it set also sees the filled map.
	 */
	private static volatile Map<String, Class<? extends ShellCmd>> commands;

	private WebShellUtils() {
	}

	/**
	 * A new instance of the command of the alias
	 * 
	 * @param alias lower case
	 * @return null when no command has that alias
	 */
	public static ShellCmd getCommand(String alias) throws Exception {
		if (alias == null) {
			return null;
		}
		// Keys were stored trimmed and lower-cased, so " LS " finds "ls".
		Class<? extends ShellCmd> clazz = getCommands().get(alias.trim().toLowerCase());
		if (clazz == null) {
			return null;
		}
		// The class needs an accessible no-argument constructor; reflection failures propagate to
		// the caller.
		return clazz.getDeclaredConstructor().newInstance();
	}

	private static Map<String, Class<? extends ShellCmd>> getCommands() {
		if (commands == null) {
			synchronized (WebShellUtils.class) {
				// The second check inside the lock stops two first callers from both scanning.
				if (commands == null) {
					commands = loadCommands();
				}
			}
		}
		return commands;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Class<? extends ShellCmd>> loadCommands() {
		Map<String, Class<? extends ShellCmd>> map = new HashMap<>();
		// With default filters off, only the @Shell filter below selects classes.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Shell.class));
		ClassLoader loader = WebShellUtils.class.getClassLoader();
		scanner.setResourceLoader(new DefaultResourceLoader(loader));
		for (BeanDefinition bd : scanner.findCandidateComponents(WebShellUtils.class.getPackage().getName())) {
			Class<?> clazz;
			// A class that fails to load is logged and skipped, so the other commands still load.
			try {
				clazz = ClassUtils.forName(bd.getBeanClassName(), loader);
			} catch (Throwable t) {
				logger.error("Fail to load shell command " + bd.getBeanClassName(), t);
				continue;
			}
			if (!ShellCmd.class.isAssignableFrom(clazz)) {
				logger.warn("{} has @Shell but is not a ShellCmd", clazz.getName());
				continue;
			}
			// Example: "List,,ls" splits into "List", "" and "ls", giving keys "list" and "ls".
			for (String alias : clazz.getAnnotation(Shell.class).alias().split(",")) {
				String a = alias.trim().toLowerCase();
				if (a.length() == 0) {
					continue;
				}
				// On a shared alias, the class put later replaces the earlier one.
				Class<? extends ShellCmd> old = map.put(a, (Class<? extends ShellCmd>) clazz);
				if (old != null && old != clazz) {
					logger.warn("Shell alias {} of {} also used by {}", a, clazz.getName(), old.getName());
				}
			}
		}
		logger.debug("Loaded shell commands: {}", map.keySet());
		return map;
	}
}
