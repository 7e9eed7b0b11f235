package com.cyrelix.nea.core.util;

import com.cyrelix.nea.util.NDSRuntimeException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance per class name, created with the no-argument constructor on first use.
 */
public class InstancePool {

	private static final ConcurrentHashMap<String, Object> instances = new ConcurrentHashMap<>();

	public static Object get(String className) {
		// computeIfAbsent creates at most one instance per name even when threads race. A failed
		// creation stores nothing, so the next call tries again. Instances are shared across
		// threads.
		return instances.computeIfAbsent(className, name -> {
			try {
				return Class.forName(name).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new NDSRuntimeException("Fail to create instance of " + name, e);
			}
		});
	}
}
