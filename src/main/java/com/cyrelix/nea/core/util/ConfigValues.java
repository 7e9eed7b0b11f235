package com.cyrelix.nea.core.util;

import com.cyrelix.config.Constant;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the portal. A key is looked up in nea.properties (the file whose path is in
 * {@link Constant#nea}, which belongs to this server), then in the ad_param configuration of the
 * current schema (see {@link ConfigurationManager}).
 * <p>
 * The static fields are read once from nea.properties when the class is loaded; each field's key is
 * its name in lower case with dots for underscores, e.g. DIR_NEA_ROOT is "dir.nea.root".
 */
public class ConfigValues {
	private static final Logger logger = LoggerFactory.getLogger(ConfigValues.class);

	/**
	 * nea.properties
	 */
	private static Configurations conf;

	/**
	 * Set while the schema configuration is being looked up on this thread, so that a lookup made
	 * while Database itself is being set up does not enter it again.
	 */
	private static final ThreadLocal<Boolean> inSchemaLookup = new ThreadLocal<>();

	/**
	 * Root folder of the server data: the folder holding conf/nea.properties unless dir.nea.root is
	 * set
	 */
	public static String DIR_NEA_ROOT;
	/**
	 * Folder of the web files (attachments, upload, download); default DIR_NEA_ROOT/web
	 */
	public static String WEB_ROOT;
	/**
	 * Production server: debug output is kept from non-admin users
	 */
	public static boolean PRODUCTION_ENV;
	/**
	 * Excel files are written as xlsx (true) or xls (false)
	 */
	public static boolean EXCEL_DEFAULT_XLSX;
	/**
	 * Comma separated class names of extra TableActionListener
	 */
	public static String APP_TABLEACTION_LISTENERS;
	/**
	 * OS command run at the start of the application
	 */
	public static String APP_STARTUP_SHELL;
	/**
	 * Allow session values that are not serializable to be cached in this server's memory
	 */
	public static boolean SESSION_ALLOW_CACHE_UNSERIALIZABLE;
	/**
	 * Max size of an uploaded file, in KB
	 */
	public static int UPLOAD_MAX_SIZE_FILE;
	/**
	 * Logo url shown by the client
	 */
	public static String LOGO;
	/**
	 * URL of the user-center token service
	 */
	public static String USERCENTER_TOKEN_URL;
	/**
	 * Allow the client to keep the login in cookies ("remember me")
	 */
	public static boolean SECURITY_REMEMBER_ME;

	static {
		// The settings are read once, when the class is loaded. A file that is missing or
		// unreadable is only logged, so loading the class never fails on it.
		load();
	}

	private static void load() {
		String path = Constant.nea;
		if (Validator.isNull(path)) {
			path = System.getProperty("nea.config.path");
		}
		Configurations c = null;
		File file = (path == null ? null : new File(path));
		if (file != null && file.exists()) {
			try (InputStream is = new FileInputStream(file)) {
				c = new Configurations(is);
			} catch (Exception e) {
				logger.error("Fail to read {}", file.getAbsolutePath(), e);
			}
		} else {
			logger.warn("nea.properties not found: {}", path);
		}
		// From here on conf is never null. Without a readable file it is empty, so every field
		// below takes its default and get() goes on to the schema.
		conf = (c == null ? new Configurations(new Properties()) : c);

		String root = conf.getProperty("dir.nea.root");
		if (Validator.isNull(root)) {
			// nea.properties is kept in <root>/conf
			File confDir = (file == null ? null : file.getAbsoluteFile().getParentFile());
			// Example: /opt/nea/conf/nea.properties gives the root /opt/nea. With no file, or a
			// file whose folder has no parent, the root is the working directory.
			root = (confDir == null || confDir.getParentFile() == null) ? new File(".").getAbsolutePath()
					: confDir.getParentFile().getAbsolutePath();
		}
		DIR_NEA_ROOT = root;
		WEB_ROOT = conf.getProperty("web.root", DIR_NEA_ROOT + File.separator + "web");
		// Only true, y or yes switch this on, so a misspelt value turns production mode off rather
		// than keeping the default.
		PRODUCTION_ENV = getBoolean(conf.getProperty("production.env"), true);
		EXCEL_DEFAULT_XLSX = getBoolean(conf.getProperty("excel.default.xlsx"), true);
		APP_TABLEACTION_LISTENERS = conf.getProperty("app.tableaction.listeners");
		APP_STARTUP_SHELL = conf.getProperty("app.startup.shell");
		SESSION_ALLOW_CACHE_UNSERIALIZABLE = getBoolean(conf.getProperty("session.allow.cache.unserializable"), false);
		// 10240 KB, i.e. 10 MB, when the key is missing.
		UPLOAD_MAX_SIZE_FILE = Tools.getInt(conf.getProperty("upload.max.size.file"), 10240);
		LOGO = conf.getProperty("logo");
		USERCENTER_TOKEN_URL = conf.getProperty("usercenter.token.url");
		SECURITY_REMEMBER_ME = getBoolean(conf.getProperty("security.remember.me"), false);
		logger.info("Loaded nea.properties from {}, dir.nea.root={}", path, DIR_NEA_ROOT);
	}

	/**
	 * @return value of name in nea.properties, else in the ad_param of the current schema, else null
	 */
	public static String get(String name) {
		String value = conf.getProperty(name);
		// Only a missing key falls back to the schema. A key present in nea.properties wins even
		// when ad_param holds another value.
		if (value == null) {
			value = getSchemaValue(name);
		}
		return value;
	}

	public static String get(String name, String defaultValue) {
		String value = get(name);
		return Validator.isNull(value) ? defaultValue : value;
	}

	public static int get(String name, int defaultValue) {
		return Tools.getInt(get(name), defaultValue);
	}

	public static boolean get(String name, boolean defaultValue) {
		return getBoolean(get(name), defaultValue);
	}

	/**
	 * @param name key of a comma separated list of integers, e.g. "1024,220,64"
	 * @param defaultValue used for an element that is not an integer
	 * @return null when the key is not set
	 */
	public static int[] getIntArray(String name, int defaultValue) {
		String value = get(name);
		if (Validator.isNull(value)) {
			return null;
		}
		// split drops trailing empty items, so "1,2," gives two elements, not three.
		String[] items = value.split(",");
		int[] ret = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			ret[i] = Tools.getInt(items[i], defaultValue);
		}
		return ret;
	}

	private static String getSchemaValue(String name) {
		// A nested lookup on the same thread, e.g. made while Database.getInstance() is being set
		// up, gets null instead of recursing.
		if (inSchemaLookup.get() != null) {
			return null;
		}
		inSchemaLookup.set(Boolean.TRUE);
		try {
			Configurations schemaConf = Database.getInstance().getLocalConfig();
			return schemaConf == null ? null : schemaConf.getProperty(name);
		} catch (Throwable t) {
			logger.debug("Fail to read {} from schema configuration: {}", name, t.toString());
			return null;
		} finally {
			// Removed rather than set to false, because the check above only tests for non-null.
			inSchemaLookup.remove();
		}
	}

	private static boolean getBoolean(String value, boolean defaultValue) {
		if (Validator.isNull(value)) {
			return defaultValue;
		}
		String v = value.trim();
		// Case and surrounding spaces are ignored. Any other non-empty value, such as "1" or "on",
		// is false, not defaultValue.
		return "true".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
	}
}
