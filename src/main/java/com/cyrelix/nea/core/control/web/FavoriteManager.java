/*
 * Keeps each user's favorite tables as one JSON array string in a single ad_user_pref row, with a
 * Redis copy in front of it. Every read goes through getMainSchemaFavorite, which returns the
 * cached string or loads the row from the "main" connection, falling back to "[]" and caching the
 * result. add and remove parse that array and match entries on schema and table, ignoring case.
 * They then write the whole array back through saveMainSchemaFavorite, which updates or inserts
 * the row and refreshes the cache. list and isFavorite only read.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;

@Slf4j
public class FavoriteManager {
	/**
	 * Because of the "value is not null" condition, a row whose value is null reads the same as no
	 * row, and getMainSchemaFavorite turns both into "[]".
	 */
	private static final String GET_FAV_SQL = "select value from ad_user_pref where ad_user_id=? and module=? and name=? and value is not null";

	private static final String UPDATE_FAV_SQL = "update ad_user_pref set value=? where ad_user_id=? and module=? and name=?";

	/**
	 * The id comes from the database function get_sequences. The bind order here is user, module,
	 * name, value, while UPDATE_FAV_SQL takes value first.
	 */
	private static final String INSERT_FAV_SQL = "insert into ad_user_pref(id,ad_user_id,module,name,value)" + " values( get_sequences('ad_user_pref'), ?,?,?,?)";

	private static final String PREF_MODULE_FAV = "ad_option";

	private static final String PREF_MODULE_NAME = "favorite";

	private static final String REDIS_PREFIX = "portal:fav:";

	/**
	 * 86400 seconds (one day), applied on every cache write in both the load and the save paths.
	 */
	private static final int REDIS_TIMEOUT = 60 * 60 * 24;

	/**
	 * The JSON keys s, t and d are the same keys that list and add read and write by hand with
	 * org.json.
	 */
	@Data
	public static class Favorite {
		@JsonProperty("s")
		private String schema;

		@JsonProperty("t")
		private String table;

		@JsonProperty("d")
		private String desc;
	}

	private static FavoriteManager instance = null;

	/**
	 * Returns the one shared instance, creating it on the first call. The class keeps no per-user
	 * state, so callers share only the database row and the Redis entry.
	 */
	public static FavoriteManager getInstance() {
		if (instance == null) {
			instance = new FavoriteManager();
		}
		return instance;
	}

	private FavoriteManager() {}

	/**
	 * The schema filter in list uses exact Set membership, while the table is compared ignoring
	 * case. With stored {"s":"main","t":"ORDERS"}, isFavorite("main","orders",5) is true but
	 * isFavorite("MAIN","orders",5) is false.
	 */
	public boolean isFavorite(String schema, String table, int userId) {
		Set<String> schemas = new HashSet<>();
		schemas.add(schema);
		return list(schemas, userId).stream().filter(fav -> fav.getTable().equalsIgnoreCase(table)).findAny().isPresent();
	}

	/**
	 * A null schemas set means no filtering. Each element is parsed on its own, so one malformed
	 * entry is logged and skipped while the rest still load.
	 */
	public List<Favorite> list(Set<String> schemas, int userId) {
		String userOption = getMainSchemaFavorite(userId);
		JSONArray menu = new JSONArray();
		List<Favorite> list = new ArrayList<>();

		if (Validator.isNotNull(userOption)) {
			new JSONArray(userOption).forEach(e -> {
				try {
					JSONObject ele = (JSONObject) e;
					String schema = ele.getString("s");
					if (schemas != null && !schemas.contains(schema)) {
						return;
					}
					String tableName = ele.getString("t");
					Favorite favorite = new Favorite();
					favorite.schema = schema;
					favorite.table = tableName;
					// When "d" is missing, the description falls back to the table name;
					// {"s":"a","t":"T1"} yields desc "T1".
					favorite.desc = ele.optString("d", tableName);
					list.add(favorite);
				} catch (Throwable ex) {
					log.error("Fail to parse favorite from ad_user_pref:{}", e, ex);
				}
			});
		}
		return list;
	}

	/**
	 * Appends only when no entry has the same schema and table ignoring case. An existing entry
	 * keeps its old description, and nothing is written in that case.
	 */
	public void add(Favorite fav, int userId) {
		String userOption = getMainSchemaFavorite(userId);
		JSONArray menu = new JSONArray();
		boolean found = false;
		if (Validator.isNotNull(userOption)) {
			menu = new JSONArray(userOption);
			for (int i = 0; i < menu.length(); ++i) {
				JSONObject one = menu.getJSONObject(i);
				// case insensitive comparison
				if (one.getString("s").equalsIgnoreCase(fav.schema) && one.getString("t").equalsIgnoreCase(fav.table)) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			// org.json drops a key whose put value is null, so a null desc leaves no "d" and list
			// later shows the table name.
			menu.put(new JSONObject().put("s", fav.schema).put("t", fav.table).put("d", fav.desc));
			String favoite = menu.toString();
			saveMainSchemaFavorite(favoite, userId);
		}
	}

	/**
	 * Deletes only the first matching entry. An empty stored list, or no match, leaves the
	 * database and the cache untouched.
	 */
	public void remove(Favorite fav, int userId) {
		String userOption = getMainSchemaFavorite(userId);
		JSONArray menu = new JSONArray();
		if (Validator.isNotNull(userOption)) {
			menu = new JSONArray(userOption);
			boolean found = false;
			for (int i = 0; i < menu.length(); ++i) {
				JSONObject one = menu.getJSONObject(i);
				if (one.getString("s").equalsIgnoreCase(fav.schema) && one.getString("t").equalsIgnoreCase(fav.table)) {
					menu.remove(i);
					found = true;
					break;
				}
			}

			if (found) {
				String favoite = menu.toString();
				saveMainSchemaFavorite(favoite, userId);
			} else {
				log.debug("Not found table {} for schema {} in favorite: {}", fav.table, fav.schema, userOption);
			}
		} else {
			return;
		}
	}

	private String getKey(int userId) {
		return REDIS_PREFIX + userId;
	}

	/**
	 * On a cache hit the cached string is returned without touching the database. On a miss the
	 * row is loaded and cached. Any failure, including the cache write, is rethrown as
	 * NDSRuntimeException.
	 */
	private String getMainSchemaFavorite(int userId) {
		String fav = RedisUtils.getString(getKey(userId));
		if (Validator.isNotNull(fav)) {
			return fav;
		}
		QueryEngine engine = QueryEngine.getInstance();
		try (Connection conn = engine.getConnection("main")) {

			fav = (String) engine.doQueryOne(GET_FAV_SQL, new Object[] { userId, PREF_MODULE_FAV, PREF_MODULE_NAME }, conn);
			if (Validator.isNull(fav)) {
				// Caching "[]" means a user with no favorites does not reach the database again
				// until the entry expires.
				fav = "[]";
			}
			RedisUtils.setString(getKey(userId), fav, REDIS_TIMEOUT);
			return fav;
		} catch (Exception ex) {
			throw new NDSRuntimeException("Fail to read favorites:" + ex.getMessage(), ex);
		}

	}

	/**
	 * The update runs first, and the insert runs only when it changed zero rows. The cache is
	 * overwritten only after the database writes succeed, so a failure leaves the old cached value
	 * in place.
	 */
	private void saveMainSchemaFavorite(String favoite, int userId) {
		QueryEngine engine = QueryEngine.getInstance();
		try (Connection conn = engine.getConnection("main")) {
			int cnt = engine.executeUpdate(UPDATE_FAV_SQL, new Object[] { favoite, userId, PREF_MODULE_FAV, PREF_MODULE_NAME }, conn);
			if (cnt == 0) {
				engine.executeUpdate(INSERT_FAV_SQL, new Object[] { userId, PREF_MODULE_FAV, PREF_MODULE_NAME, favoite }, conn);
			}
			RedisUtils.setString(getKey(userId), favoite, REDIS_TIMEOUT);
		} catch (Exception ex) {
			throw new NDSRuntimeException("Fail to save favorites:" + ex.getMessage(), ex);
		}
	}

}
