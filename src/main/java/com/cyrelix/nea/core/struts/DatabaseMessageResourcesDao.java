/*
 * Reads and writes translation rows that join AD_TRANS to B_LANGUAGE and CAT, filtered by locale
 * key, location (front or back end) and optionally a module name. Query results are cached in
 * Redis as JSON array strings. They are then reshaped either into a nested JSONObject, by
 * splitting dotted kv keys, or into a flat kv-to-trans map. Saves take the opposite route: a
 * nested JSONObject is flattened into dotted keys, then getCountBySql either merges row by row or
 * deletes and reinserts, and it reports the row counts as JSON.
 */
package com.cyrelix.nea.core.struts;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class DatabaseMessageResourcesDao {
	protected Logger logger = LoggerFactory.getLogger(DatabaseMessageResourcesDao.class);
	protected QueryEngine engine;

	public static final String TABLE_NAME = "AD_TRANS";

	/**
	 * The constant's name is used in the Redis key. Its string form is also written into SQL as
	 * the CAT.loc and AD_TRANS.loc value.
	 */
	public enum Location {
		FRONT_END, BACK_END
	}

	private static DatabaseMessageResourcesDao instance;

	/**
	 * Lazily creates the single instance under the class lock. The constructor captures the
	 * QueryEngine singleton once.
	 */
	public synchronized static DatabaseMessageResourcesDao getInstance() {
		if (instance == null) {
			instance = new DatabaseMessageResourcesDao();
		}
		return instance;
	}

	private DatabaseMessageResourcesDao() {
		engine = QueryEngine.getInstance();
	}

	/**
	 * 从数据库中获取前端国际化语言，并对其进行拼装生成符合平台格式要求的对象
	 * 
	 * @param localeKey
	 *            国际化版本号。格式：zh_CN
	 * @return JSONObject对象
	 * @throws NDSException
	 */
	public JSONObject getFrontEndMessages(String localeKey, String schema) throws NDSException {
		// A null module means no CAT.name filter. In the Redis key it appears as "all".
		JSONObject jsonObj = new JSONObject();		
		JSONArray jsonArr = getJSONArrayBySql(localeKey, null, Location.FRONT_END, schema);
		jsonObj = getJSONObjectFromJSONArray(jsonObj, jsonArr);
		return jsonObj;
	}

	public JSONObject getFrontEndMessages(String localeKey, String module, String schema) throws NDSException {
		JSONObject jsonObj = new JSONObject();		
		JSONArray jsonArr = getJSONArrayBySql(localeKey, module, Location.FRONT_END, schema);
		jsonObj = getJSONObjectFromJSONArray(jsonObj, jsonArr);
		return jsonObj;
	}

	/**
	 * @param localeKey
	 *            国际化版本号。格式：zh_CN
	 * @return
	 * @throws NDSException
	 */
	public Map<String, String> getBackEndMessages(String localeKey, String schema) throws NDSException {
		JSONArray jsonArr = getJSONArrayBySql(localeKey, null, Location.BACK_END,schema);
		Map<String, String> map = getMapFromJSONArray(jsonArr);
		return map;
	}

	/**
	 * @param localeKey
	 *            国际化版本号。格式：zh_CN
	 * @return
	 * @throws NDSException
	 */
	public Map<String, String> getBackEndMessages(String localeKey, String module, String schema) throws NDSException {
		JSONArray jsonArr = getJSONArrayBySql(localeKey, module, Location.BACK_END,schema);
		Map<String, String> map = getMapFromJSONArray(jsonArr);
		return map;
	}

	/**
	 * 将符合格式要求的JSON对象中的数据插入/更新到数据库中
	 * 
	 * @param localeKey
	 *            国际化版本号，zh_CN
	 * @param module
	 *            cat.name列的值，统一转为小写。
	 * @param messages
	 *            JSON对象，前端传递过来。
	 * @param merge
	 *            为true时，update/insert操作，否则delete->insert操作。
	 * @return JSONObject对象：包含originalCount(操作前数据库中数据的个数)、insertCount(本次插入数据库中的数据个数)、
	 *         updateCount(本次更新数据库中的数据个数)
	 *         deleteCount(当merge的值为true时，由于使用merge更新，所以该值为0；但是当merge的值为false时，
	 *         代表了本次删除数据库中的数据个数。)
	 * @throws NDSException
	 */
	public JSONObject saveFrontEndMessages(String localeKey, String module, JSONObject messages, boolean merge)
			throws NDSException, JSONException {
		// Flattening turns {"a":{"b":"x"},"c":"y"} into a.b -> x and c -> y, which matches the
		// dotted form stored in the kv column.
		Map<String, String> map = loopJson(messages, "", new HashMap<String, String>());
		return getCountBySql(localeKey, module, merge, map, Location.FRONT_END);
	}

	public JSONObject saveBackEndMessages(String localeKey, String module, Map<String, String> messages, boolean merge)
			throws NDSException, JSONException {
		return getCountBySql(localeKey, module, merge, messages, Location.BACK_END);
	}

	/**
	 * 从数据库中查询出国际化信息，封装成JSONArray对象，结果缓存在redis中
	 * 
	 * @param localeKey
	 *            国际化版本号。格式：zh_CN
	 * @param module
	 *            模块名字
	 * @param frOrBa
	 *            cat.loc列的值，如FRONT_END,BACK_END
	 * @return 封装的JSONArray对象
	 * @throws QueryException
	 */
	JSONArray getJSONArrayBySql(String localeKey, String module, Location frOrBa, String schema)
			throws QueryException {
		try (Jedis jedis = WebUtils.getJedis();
				Connection conn = QueryEngine.getInstance().getConnection(schema)) {
			JSONArray jsonArr = null;
			// The key is built from the module as passed, before the trim and lowercase below. For
			// example, schema s1, zh_CN, a null module and BACK_END give
			// portal:messages:s1:zh_CN:all:BACK_END.
			String key = "portal:messages:" + schema + ":" + localeKey + ":" + (Validator.isNull(module) ? "all" : module) + ":" + frOrBa.name();
			String val = jedis.get(key);
			// A cache miss loads from the database using the connection for the given schema.
			if (Validator.isNull(val)) {
				logger.debug("Not found jedis value for key: {}, will load from db", key);
				String sql = "select a.id id, b.name localeName, b.localeKey localeKey, "
						+ "c.name module, c.loc loc, c.value value, a.kv kv, a.trans trans " + "from AD_TRANS a, "
						+ "B_LANGUAGE b, " + "CAT c " + "where a.b_language_id = b.id " + "and a.cat_id = c.id "
						+ "and c.loc = '" + frOrBa + "' ";

				// 如果传入的module为NULL，不筛之
				if (Validator.isNull(module)) {
					sql += "and b.localeKey = ?";
					jsonArr = engine.doQueryObjectArray(sql, new Object[] { localeKey }, conn);
				} else {
					// 如果传入的module字母为大写，本方法会将其转成小写。
					module = module.trim().toLowerCase();
					sql += "and b.localeKey = ? " + "and c.name = ?";
					jsonArr = engine.doQueryObjectArray(sql, new Object[] { localeKey, module }, conn);
				}
				// The result is stored without an expiry, so later calls with the same key read
				// this cached array instead of querying.
				jedis.set(key, jsonArr.toString());
			} else {
				jsonArr = new JSONArray(val);
			}
			return jsonArr;
		} catch (Exception ex) {
			// Every failure, including Redis, connection and query errors, reaches callers as the
			// unchecked NDSRuntimeException.
			throw new NDSRuntimeException("Error when init translation table", ex);
		}
	}

	/**
	 * 将存有国际化信息的JSONArray转换为满足平台格式要求的JSONObject
	 * 
	 * @param jsonObj
	 *            初始时为new JSONObject()，递归过程中会在该JSONObject对象中逐一添加元素。
	 * @param jsonArr
	 *            存有国际化信息的原始数据，从数据库中通过sql查询获得
	 * @return JSONObject 符合平台要求格式的JSONObject对象
	 * @throws NDSException
	 */
	JSONObject getJSONObjectFromJSONArray(JSONObject jsonObj, JSONArray jsonArr) throws NDSException {
		try {
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj2 = jsonArr.getJSONObject(i);
				// optString yields "" for a missing kv or trans. Rows with an empty trans still
				// produce an entry.
				String key = jsonObj2.optString("kv");
				String val = jsonObj2.optString("trans");
				val = Validator.isNull(val) ? "" : val;
				// Splitting "menu.file.open" gives three levels. A kv with no dot is put directly
				// at the top level.
				String[] arrKey = StringUtils.split(key, ".");
				if (1 == arrKey.length) {
					jsonObj.put(arrKey[0], val);
				} else {
					// Rows menu.file.open -> Open and menu.file.save -> Save build
					// {"menu":{"file":{"open":"Open","save":"Save"}}}. The first row creates the
					// whole chain through puts; the second finds menu and file through appendPut
					// and adds save beside open.
					jsonObj = appendPut(jsonObj, val, arrKey, 0);
				}
			}
			return jsonObj;
		} catch (JSONException e) {
			throw new NDSException(e.getMessage());
		}
	}

	/**
	 * 循环遍历JSON对象，生成map。该map用来存储符合数据表AD_TRANS的KV列插入要求的信息：
	 * KV列的值为JSON对象各层key通过"."连接得到；trans列的值为最内层key对应的value。
	 * 
	 * @param jsonObj
	 *            初始为JSONObject对象，在函数内递归处理。
	 * @param okey
	 *            上层key的前缀，初始为空字符串。
	 * @return 待缓存的Map
	 * @throws NDSException
	 */
	Map<String, String> loopJson(JSONObject jsonObj, String okey, Map<String, String> map) throws NDSException {
		// The dot is appended only below the top level, so top-level keys carry no leading dot.
		if (!okey.equals("")) {
			okey = okey + ".";
		}
		// An empty nested object adds no entry at all, so its path is lost from the map.
		if (jsonObj.length() > 0) {
			Iterator<String> it = jsonObj.keys();
			while (it.hasNext()) {
				String key = it.next();
				JSONObject val = null;
				String strVal = "";
				try {
					// Each value is first tried as a nested object and recursed into. Only when
					// that throws is it read as a string leaf.
					val = jsonObj.getJSONObject(key);
					map = loopJson(val, okey + key, map);
				} catch (Exception e) {
					try {
						strVal = jsonObj.getString(key);
						if (Validator.isNull(strVal)) {
							logger.warn("loopJson() > JSONObject中key为" + okey + key + "时的值value为空！");
							map.put(okey + key, "");
							continue;
						}
						map.put(okey + key, strVal);
					} catch (JSONException e1) {
						throw new NDSException(e1.getMessage());
					}
				}
			}
		}
		return map;
	}

	/**
	 * 1、当参数merge值为true时，对map中的每个key，在ad_trans表中存在则update，不存在则insert
	 * 2、当参数merge值为false时，先删除ad_trans表中属于参数{locale}
	 * 、{module}的所有数据，然后向ad_trans表中插入map中的所有数据
	 * 
	 * @param map
	 *            所有key和value的关系表
	 * @param merge
	 *            插入或更新全部数据的标记，true：更新。false:删除、插入
	 * @return 以JSONObject的形式保存四个数据originalCount、insertCount、updateCount、deleteCount
	 * originalCount:表示更新或插入全部数据之前ad_trans表中的总数量 insertCount:表示本次新增的条数 updateCount:本次更新的条数
	 * deleteCount:当merge的值为true时，由于使用merge更新，所以该值为0；但是当merge的值为false时，代表了本次删除数据库中的数据个数。
	 * @throws QueryException
	 * @throws JSONException
	 */
	private JSONObject getCountBySql(String localeKey, String module, boolean merge, Map<String, String> map,
			Location frOrBa) throws QueryException, JSONException {
		Set<Map.Entry<String, String>> set = map.entrySet();
		Iterator<Map.Entry<String, String>> it = set.iterator();
		// The module is lowercased but not trimmed. A null module fails here.
		module = module.toLowerCase();

		// 操作之前表中数据的总条数
		long originalCount = engine.doQueryInt("select count(*) from ad_trans", new Object[0]);
		long insertCount = 0, updateCount = 0, deleteCount = 0;
		long count = 0;
		// If localeKey or module matches no B_LANGUAGE or CAT row, the USING source is empty, so
		// the merge changes nothing for that entry.
		if (merge) {
			String sql = "merge into AD_TRANS ad " + "using "
					+ "( select b.id b_id, c.id c_id from" + "\t( select id from B_LANGUAGE where localeKey = ? ) b, "
					+ "( select id from CAT where loc = '" + frOrBa + "' and name = ? ) c "
					+ ") s on ( " + "ad.b_language_id = s.b_id and "
					+ "ad.cat_id = s.c_id and " + "ad.kv = ? " + ") "
					+ "when matched "
					+ "then update "
					+ "set ad.trans = ? "
					+ "when not matched "
					+ "then insert "
					+ "(ad.id, ad.ad_client_id, ad.ad_org_id, ad.b_language_id, ad.loc, ad.cat_id, "
					+ "ad.kv, ad.trans, ad.ownerid, ad.modifierid, ad.creationdate, ad.modifieddate, ad.isactive) "
					+ "values(" + "get_sequences('ad_trans'), " + "37, " + "27, " + "s.b_id, " + "'" + frOrBa + "', "
					+ "s.c_id, " + "?, " + "?, " + "893, " + "893, " + "sysdate, " + "sysdate, " + "'Y') ";
			String key, val;
			long rowCount;
			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				key = e.getKey();
				val = e.getValue();
				val = Validator.isNull(val) ? "" : val;
				// The six parameters follow the placeholder order: localeKey and module for the
				// source, kv for the ON test, trans for the update, and kv and trans again for the
				// insert.
				rowCount = engine.executeUpdate(sql, new Object[] { localeKey, module, key, val, key, val });
				count += rowCount;
			}
			// 操作之后表中数据的总条数
			long newCount = engine.doQueryInt("select count(*) from ad_trans", new Object[0]);
			// Each merged entry adds its affected rows to count, whether it was updated or
			// inserted. With 100 rows before, 5 entries and 2 new kv keys, count is 5, newCount is
			// 102, inserts are 2 and updates are 3.
			insertCount = newCount - originalCount;
			updateCount = count - insertCount;
		} else {
			// 先删除给定条件下表中的数据，再插入新数据。
			String sql = "delete from ad_trans where ad_trans.id in (" + "select a.id "
					+ "from ad_trans a, b_language b, cat c " + "where a.b_language_id = b.id "
					+ "and a.cat_id = c.id " + "and b.localeKey = ? " + "and c.loc = '" + frOrBa + "' "
					+ "and c.name = ?) ";
			// Removes every row for this locale, location and module before reinserting. The
			// number removed is reported as deleteCount.
			deleteCount = engine.executeUpdate(sql, new Object[] { localeKey, module });

			sql = "insert into ad_trans(id, ad_client_id, ad_org_id, b_language_id, loc, cat_id, kv, trans, "
					+ "ownerid, modifierid, creationdate, modifieddate, isactive) values(" + "get_sequences('ad_trans'), "
					+ "37, " + "27, " + "( select id from b_language where localeKey = ? ), " + "'" + frOrBa + "', "
					+ " ( select id from cat where loc = '" + frOrBa + "' and name = ? ), " + "?, " + "?, " + "893, "
					+ "893, " + "sysdate, " + "sysdate, " + "'Y')";
			String key, val;
			long rowCount;
			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				key = e.getKey();
				val = e.getValue();
				val = Validator.isNull(val) ? "" : val;
				rowCount = engine.executeUpdate(sql, new Object[] { localeKey, module, key, val });
				count += rowCount;
			}
			// In this branch updateCount stays 0, and insertCount is the sum of rows the inserts
			// affected.
			insertCount = count;
		}
		JSONObject joCount = new JSONObject();
		joCount.put("originalCount", originalCount);
		joCount.put("insertCount", insertCount);
		joCount.put("updateCount", updateCount);
		joCount.put("deleteCount", deleteCount);
		return joCount;
	}

	/**
	 * 将从数据查询到的国际化数据表示为Map的形式
	 * 
	 * @param jsonArr
	 * @return
	 * @throws NDSException
	 */
	private Map<String, String> getMapFromJSONArray(JSONArray jsonArr) throws NDSException {
		try {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				String key = jsonObj.optString("kv");
				String val = jsonObj.optString("trans");
				val = Validator.isNull(val) ? "" : val;
				// If two rows share a kv, the later one overwrites the earlier.
				map.put(key, val);
			}
			return map;
		} catch (JSONException e) {
			throw new NDSException(e.getMessage());
		}
	}

	/**
	 * 递归调用，对最末尾的一组key进行put
	 * 
	 * @param jsonObj
	 * @param val
	 * @param arrKey
	 * @param index
	 * @return
	 * @throws NDSException
	 */
	private JSONObject appendPut(JSONObject jsonObj, String val, String[] arrKey, int index) throws NDSException {
		try {
			// Existing levels are reused, and nested objects are changed in place. If the existing
			// value at that key is not an object, getJSONObject throws, which becomes an
			// NDSException.
			if (jsonObj.has(arrKey[index])) {
				JSONObject jsonObj2 = jsonObj.getJSONObject(arrKey[index]);
				// When the next segment is the last, the leaf is put into this level and
				// overwrites any earlier value under that name.
				if (index + 1 == arrKey.length - 1) {
					jsonObj2.put(arrKey[index + 1], val);
				} else {
					// The recursion mutates the nested object directly, so jsonObj still holds the
					// change when it is returned.
					jsonObj2 = appendPut(jsonObj2, val, arrKey, index + 1);
				}
			} else {
				jsonObj = puts(jsonObj, arrKey, val, index);
			}
			return jsonObj;
		} catch (JSONException e) {
			throw new NDSException(e.getMessage());
		}
	}

	/**
	 * 根据传进来的JSONObject和一组key，生成符合一定要求格式的JSONObject，添加put进jsonObj
	 * 
	 * @param jsonObj
	 * @param arrKey
	 * @param val
	 * @param minIndex
	 * @return
	 * @throws NDSException
	 */
	private JSONObject puts(JSONObject jsonObj, String[] arrKey, String val, int minIndex) throws NDSException {
		try {
			int len = arrKey.length;
			JSONObject jsonObjEnd = new JSONObject();
			jsonObjEnd.put(arrKey[len - 1], val);
			JSONObject jsonObj2 = jsonObjEnd;
			for (int i = len - 2; i > minIndex; i--) {
				jsonObj2 = loopPut(arrKey[i], jsonObj2);
			}
			// The new subtree replaces whatever arrKey[minIndex] held. appendPut only reaches this
			// call when that key is absent.
			jsonObj.put(arrKey[minIndex], jsonObj2);
			return jsonObj;
		} catch (JSONException e) {
			throw new NDSException(e.getMessage());
		}
	}

	/**
	 * 相似于嵌套循环插入元素
	 * 
	 * @param srtKey
	 * @param jsonObj
	 * @return
	 * @throws NDSException
	 */
	private JSONObject loopPut(String srtKey, JSONObject jsonObj) throws NDSException {
		try {
			JSONObject jsonObj2 = new JSONObject();
			jsonObj2.put(srtKey, jsonObj);
			return jsonObj2;
		} catch (JSONException e) {
			throw new NDSException(e.getMessage());
		}
	}
}
