package com.cyrelix.nea.core.util;

import com.cyrelix.nea.util.NDSRuntimeException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reading files of the class path.
 */
public class ResourceUtil {

	/**
	 * @param name class path resource, e.g. "templates/index.sql"
	 * @param encoding e.g. "UTF-8"
	 */
	public static String getResourceAsString(String name, String encoding) {
		// Try-with-resources closes the stream, even when reading fails.
		try (InputStream is = ResourceUtil.class.getClassLoader().getResourceAsStream(name)) {
			// The class loader gives null for a missing resource. That case is reported here by
			// name.
			if (is == null) {
				throw new NDSRuntimeException("Resource not found: " + name);
			}
			return IOUtils.toString(is, encoding);
		} catch (IOException e) {
			throw new NDSRuntimeException("Fail to read resource " + name + ": " + e.getMessage(), e);
		}
	}
}
