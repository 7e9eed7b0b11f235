/*
 * Reads the languages of the current schema from B_LANGUAGE through QueryEngine as Lang values,
 * and turns locale keys into Locale through Tools. A single instance is created lazily under the
 * class lock. It holds no state of its own, so every call to getAllLanguages runs the query again.
 */
package com.cyrelix.nea.core.util;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The languages of the portal, table B_LANGUAGE.
 */
public class LanguageManager {

	private static LanguageManager instance;

	/**
	 * A language: row of B_LANGUAGE
	 */
	public static class Lang {
		private final int id;
		private final String name;
		private final String localekey;
		private final String description;

		public Lang(int id, String name, String localekey, String description) {
			this.id = id;
			this.name = name;
			this.localekey = localekey;
			this.description = description;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return e.g. "zh_CN"
		 */
		public String getLocalekey() {
			return localekey;
		}

		public String getDescription() {
			return description;
		}
	}

	private LanguageManager() {
	}

	/**
	 * Synchronized so that two threads making the first call at once do not create two instances.
	 */
	public static synchronized LanguageManager getInstance() {
		if (instance == null) {
			instance = new LanguageManager();
		}
		return instance;
	}

	/**
	 * @param activeOnly only the languages with isactive='Y'
	 * @return the languages of the current schema, by id
	 */
	public ArrayList<Lang> getAllLanguages(boolean activeOnly) {
		// With activeOnly the query reads "... from b_language where isactive='Y' order by id";
		// without it the where part is dropped. No caller text enters the SQL, so an empty
		// parameter array is passed.
		String sql = "select id, name, localekey, description from b_language"
				+ (activeOnly ? " where isactive='Y'" : "") + " order by id";
		ArrayList<Lang> ret = new ArrayList<>();
		try {
			JSONArray rows = QueryEngine.getInstance().doQueryObjectArray(sql, new Object[0]);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				// A missing id becomes -1 and a missing text column becomes null, so an incomplete
				// row does not fail the read.
				ret.add(new Lang(row.optInt("id", -1), row.optString("name", null), row.optString("localekey", null),
						row.optString("description", null)));
			}
		} catch (Exception e) {
			// Any failure, whether from the query or from reading a row, is rethrown as
			// NDSRuntimeException with its cause.
			throw new NDSRuntimeException("Fail to load languages: " + e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * @param localeKey e.g. "zh_CN" or "en"
	 */
	public Locale getLocale(String localeKey) {
		return Tools.getLocale(localeKey);
	}
}
