package com.cyrelix.nea.core.struts;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.struts.DatabaseMessageResourcesDao.Location;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.LanguageManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.Getter;

/**
 * Copies the translations of AD_TRANS between the database and files (shell command i18n).
 * <p>
 * Front-end messages of a module are a JSON file, the dotted keys of AD_TRANS.kv being nested
 * objects; back-end messages are a properties file (UTF-8). Without merge, an import replaces the
 * rows of the language and module, and an export replaces the file; with merge, both add and
 * update only.
 * <p>
 * The bulk variants run over every module of CAT (loc FRONT_END or BACK_END) and every active
 * language of B_LANGUAGE: CAT.value is the folder of the module's files (relative to DIR_NEA_ROOT
 * when not absolute), one file per language, named &lt;localeKey&gt;.json (front end) or
 * &lt;localeKey&gt;.properties (back end). A bulk import skips the files that do not exist.
 */
public class DatabaseMessageResourcesUtil {
	private static Logger logger = LoggerFactory.getLogger(DatabaseMessageResourcesUtil.class);

	public static final String OPERATION_IMPORT = "import";
	public static final String OPERATION_EXPORT = "export";

	/**
	 * What one import or export of a file did
	 */
	@Getter
	public static class OperationResult {
		/** import or export */
		private String operation;
		/** FRONT_END or BACK_END */
		private String location;
		private String module;
		private String localeKey;
		private String filePath;
		/** rows of AD_TRANS before an import, or messages in the file before an export */
		private long originalCount;
		private long insertCount;
		private long updateCount;
		private long deleteCount;

		/**
		 * The location is kept as the enum name.
		 */
		OperationResult(String operation, Location location, String module, String localeKey, File file) {
			this.operation = operation;
			this.location = location.name();
			this.module = module;
			this.localeKey = localeKey;
			this.filePath = file.getAbsolutePath();
		}
	}

	private static DatabaseMessageResourcesUtil instance;

	/**
	 * Created lazily; synchronized so that only one instance is ever made.
	 */
	public static synchronized DatabaseMessageResourcesUtil getInstance() {
		if (instance == null) {
			instance = new DatabaseMessageResourcesUtil();
		}
		return instance;
	}

	private DatabaseMessageResourcesUtil() {
	}

	public OperationResult[] importFrontEndMessages(boolean merge) throws Exception {
		return runAll(OPERATION_IMPORT, Location.FRONT_END, merge);
	}

	public OperationResult[] importBackEndMessages(boolean merge) throws Exception {
		return runAll(OPERATION_IMPORT, Location.BACK_END, merge);
	}

	public OperationResult[] exportFrontEndMessages(boolean merge) throws Exception {
		return runAll(OPERATION_EXPORT, Location.FRONT_END, merge);
	}

	public OperationResult[] exportBackEndMessages(boolean merge) throws Exception {
		return runAll(OPERATION_EXPORT, Location.BACK_END, merge);
	}

	public OperationResult importFrontEndMessagesFrom(File file, String lang, String module, boolean merge)
			throws Exception {
		OperationResult ret = importFrom(file, lang, module, Location.FRONT_END, merge);
		// A single-file import clears the translation cache at once. Bulk imports clear it once,
		// in runAll.
		WebUtils.clearTranslationCache();
		return ret;
	}

	public OperationResult importBackEndMessagesFrom(File file, String lang, String module, boolean merge)
			throws Exception {
		OperationResult ret = importFrom(file, lang, module, Location.BACK_END, merge);
		WebUtils.clearTranslationCache();
		return ret;
	}

	public OperationResult exportFrontEndMessagesTo(File file, String lang, String module, boolean merge)
			throws Exception {
		return exportTo(file, lang, module, Location.FRONT_END, merge);
	}

	public OperationResult exportBackEndMessagesTo(File file, String lang, String module, boolean merge)
			throws Exception {
		return exportTo(file, lang, module, Location.BACK_END, merge);
	}

	/**
	 * Every module of the location and every active language, files in the folder CAT.value
	 */
	private OperationResult[] runAll(String operation, Location loc, boolean merge) throws Exception {
		// CAT rows with a null value have no folder and are left out. Ordering by id fixes the
		// order of the results.
		JSONArray cats = QueryEngine.getInstance().doQueryObjectArray(
				"select name, value from cat where loc=? and value is not null order by id", new Object[] { loc.name() });
		// The argument true limits the list to active languages, as in B_LANGUAGE.
		List<LanguageManager.Lang> langs = LanguageManager.getInstance().getAllLanguages(true);
		List<OperationResult> ret = new ArrayList<>();
		for (int i = 0; i < cats.length(); i++) {
			JSONObject cat = cats.getJSONObject(i);
			String module = cat.getString("name");
			File folder = new File(cat.getString("value"));
			// A relative CAT.value is resolved against DIR_NEA_ROOT, not the working directory.
			if (!folder.isAbsolute()) {
				folder = new File(ConfigValues.DIR_NEA_ROOT, cat.getString("value"));
			}
			for (LanguageManager.Lang lang : langs) {
				// One file per language, named <localeKey>.json for the front end or
				// <localeKey>.properties for the back end.
				File file = new File(folder, lang.getLocalekey() + (loc == Location.FRONT_END ? ".json" : ".properties"));
				if (OPERATION_IMPORT.equals(operation)) {
					// Only import skips missing files. Export writes a file for every module and
					// language, even when the database holds no messages.
					if (!file.exists()) {
						logger.debug("Skip import of {}, not found", file.getAbsolutePath());
						continue;
					}
					ret.add(importFrom(file, lang.getLocalekey(), module, loc, merge));
				} else {
					ret.add(exportTo(file, lang.getLocalekey(), module, loc, merge));
				}
			}
		}
		// The cache is cleared once, after all files are imported.
		if (OPERATION_IMPORT.equals(operation)) {
			WebUtils.clearTranslationCache();
		}
		return ret.toArray(new OperationResult[0]);
	}

	private OperationResult importFrom(File file, String lang, String module, Location loc, boolean merge)
			throws Exception {
		// isFile also rejects a directory of that name.
		if (!file.isFile()) {
			throw new NDSException("File not found: " + file.getAbsolutePath());
		}
		QueryEngine engine = QueryEngine.getInstance();
		// The language must exist in B_LANGUAGE before anything is saved.
		if (engine.doQueryInt("select count(*) from b_language where localeKey=?", new Object[] { lang }) == 0) {
			throw new NDSException("Language not found in B_LANGUAGE: " + lang);
		}
		// The module is checked in lower case against CAT.name. It is passed on to the dao as
		// given.
		if (engine.doQueryInt("select count(*) from cat where loc=? and name=?",
				new Object[] { loc.name(), module.toLowerCase() }) == 0) {
			throw new NDSException("Module not found in CAT(" + loc + "): " + module);
		}
		String content = Tools.readFile(file.getAbsolutePath(), "UTF-8");
		DatabaseMessageResourcesDao dao = DatabaseMessageResourcesDao.getInstance();
		JSONObject counts;
		if (loc == Location.FRONT_END) {
			counts = dao.saveFrontEndMessages(lang, module, new JSONObject(content), merge);
		} else {
			counts = dao.saveBackEndMessages(lang, module, readProperties(content), merge);
		}
		OperationResult ret = new OperationResult(OPERATION_IMPORT, loc, module, lang, file);
		// optLong gives 0 for any count the dao result leaves out.
		ret.originalCount = counts.optLong("originalCount");
		ret.insertCount = counts.optLong("insertCount");
		ret.updateCount = counts.optLong("updateCount");
		ret.deleteCount = counts.optLong("deleteCount");
		logger.debug("Imported {} {} {} from {}: {}", loc, module, lang, file.getAbsolutePath(), counts);
		return ret;
	}

	/**
	 * Writes the messages of the database to the file. The counts: without merge, every message of
	 * the file is deleted and every one of the database inserted; with merge, the messages of the
	 * database already in the file are updated and the others inserted.
	 */
	private OperationResult exportTo(File file, String lang, String module, Location loc, boolean merge)
			throws Exception {
		// The messages are read from the schema of the current thread.
		String schema = Database.getInstance().getLocalThreadSchema();
		DatabaseMessageResourcesDao dao = DatabaseMessageResourcesDao.getInstance();
		boolean exists = file.isFile();
		String content = exists ? Tools.readFile(file.getAbsolutePath(), "UTF-8") : null;

		Map<String, String> dbMessages;
		Map<String, String> fileMessages;
		if (loc == Location.FRONT_END) {
			// Both sides are flattened by loopJson into dotted keys, so they can be compared as
			// flat maps. LinkedHashMap keeps their order.
			dbMessages = dao.loopJson(dao.getFrontEndMessages(lang, module, schema), "", new LinkedHashMap<String, String>());
			fileMessages = exists ? dao.loopJson(new JSONObject(content), "", new LinkedHashMap<String, String>())
					: new HashMap<String, String>();
		} else {
			dbMessages = dao.getBackEndMessages(lang, module, schema);
			fileMessages = exists ? readProperties(content) : new HashMap<String, String>();
		}

		OperationResult ret = new OperationResult(OPERATION_EXPORT, loc, module, lang, file);
		// This is 0 when the file does not exist yet.
		ret.originalCount = fileMessages.size();
		Map<String, String> result;
		if (merge) {
			// Merge keeps keys found only in the file, and the database value wins. With file {a,
			// b} and database {b, c}, the result is {a, b, c} with update 1 (b) and insert 1 (c).
			result = new LinkedHashMap<>(fileMessages);
			for (Map.Entry<String, String> e : dbMessages.entrySet()) {
				if (result.containsKey(e.getKey())) {
					ret.updateCount++;
				} else {
					ret.insertCount++;
				}
				result.put(e.getKey(), e.getValue());
			}
		} else {
			// Without merge the counts do not compare values: a file and a database of 5 equal
			// messages give delete 5 and insert 5.
			result = dbMessages;
			ret.deleteCount = fileMessages.size();
			ret.insertCount = dbMessages.size();
		}

		String out;
		if (loc == Location.FRONT_END) {
			// Rows in the kv/trans shape of AD_TRANS, which getJSONObjectFromJSONArray nests by
			// the dotted keys. Output is indented by 2 spaces.
			JSONArray rows = new JSONArray();
			for (Map.Entry<String, String> e : result.entrySet()) {
				rows.put(new JSONObject().put("kv", e.getKey()).put("trans", e.getValue()));
			}
			out = dao.getJSONObjectFromJSONArray(new JSONObject(), rows).toString(2);
		} else {
			out = writeProperties(result);
		}
		// Missing parent folders are created, so an export can target a new module folder.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		Tools.writeFile(file.getAbsolutePath(), out, "UTF-8");
		logger.debug("Exported {} {} {} to {}", loc, module, lang, file.getAbsolutePath());
		return ret;
	}

	private Map<String, String> readProperties(String content) throws IOException {
		Properties props = new Properties();
		// Properties.load decodes escapes and keeps the last value of a duplicate key.
		props.load(new StringReader(content));
		Map<String, String> map = new HashMap<>();
		for (String name : props.stringPropertyNames()) {
			map.put(name, props.getProperty(name));
		}
		return map;
	}

	/**
	 * Properties text (characters kept as they are, for a UTF-8 file), one line per key, sorted
	 */
	private String writeProperties(Map<String, String> map) throws IOException {
		Properties props = new Properties();
		props.putAll(map);
		StringWriter sw = new StringWriter();
		props.store(sw, null);
		StringBuilder sb = new StringBuilder();
		// This drops the comment lines that store writes, including its date header, and sorts the
		// rest. Equal messages then always give the same file. store escapes line breaks inside a
		// value, so each entry stays on one line.
		Arrays.stream(sw.toString().split("\r?\n")).filter(line -> line.length() > 0 && !line.startsWith("#")).sorted()
				.forEach(line -> sb.append(line).append('\n'));
		return sb.toString();
	}
}
