package com.cyrelix.nea.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A set of properties (such as nea.properties) that can be read, changed and saved.
 */
public class Configurations {

	private final Properties props;

	public Configurations(Properties props) {
		// The given Properties is kept, not copied, so later set calls change the caller's object.
		this.props = (props == null ? new Properties() : props);
	}

	/**
	 * Loads properties (UTF-8) from is, which is closed afterwards.
	 */
	public Configurations(InputStream is) throws IOException {
		this.props = new Properties();
		try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			props.load(reader);
		}
	}

	public String getProperty(String name) {
		return props.getProperty(name);
	}

	public String getProperty(String name, String def) {
		return props.getProperty(name, def);
	}

	/**
	 * @return the value of name, or def when not set
	 */
	public Object get(String name, Object def) {
		// Reads the table directly, skipping the Properties defaults that getProperty would
		// consult.
		Object v = props.get(name);
		return v == null ? def : v;
	}

	public void set(String name, String value) {
		props.setProperty(name, value);
	}

	public Properties getProperties() {
		return props;
	}

	/**
	 * @param prefix such as "schema"
	 * @return the properties named "prefix.xxx", keyed by "xxx"
	 */
	public Configurations getConfigurations(String prefix) {
		// Example: prefix "schema" maps "schema.table=x" to "table=x"; a prefix already ending in
		// a dot is used as is.
		String p = prefix.endsWith(".") ? prefix : prefix + ".";
		Properties sub = new Properties();
		// The result is a copy; setting values on it leaves this set unchanged.
		for (String name : props.stringPropertyNames()) {
			if (name.startsWith(p)) {
				sub.setProperty(name.substring(p.length()), props.getProperty(name));
			}
		}
		return new Configurations(sub);
	}

	/**
	 * Writes all properties (UTF-8) to the file at path.
	 */
	public void save(String path) throws IOException {
		// Written through a UTF-8 writer to match the UTF-8 reader constructor; an existing file
		// is overwritten.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			props.store(w, null);
		}
	}

	@Override
	public String toString() {
		return props.toString();
	}
}
