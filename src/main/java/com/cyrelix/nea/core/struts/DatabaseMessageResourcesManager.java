/*
 * Caches translations for one schema. Back-end messages are loaded one locale at a time from
 * DatabaseMessageResourcesDao on their first lookup and are stored under localeKey.key. Front-end
 * JSON strings are cached under localeKey.module. The locales map records which locales are
 * already loaded, and reload empties all three maps.
 */
package com.cyrelix.nea.core.struts;

import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseMessageResourcesManager {

	private static  Logger logger  = LoggerFactory.getLogger(DatabaseMessageResourcesManager.class);
	private String schema;

	/**
	 * Resolves through MessagesHolder to the manager for the current thread's schema. This can be
	 * null before any lookup for that schema. Any other resources class throws.
	 */
	public synchronized static DatabaseMessageResourcesManager getInstance() {
		MessageResources resources = MessagesHolder.getInstance().getResources();
		if (resources instanceof DatabaseMessageResources) {
			return ((DatabaseMessageResources) resources).getResourcesManager();
		}
		throw new NDSRuntimeException("Unexpcted resoures class:" + resources.getClass().getName() + ", should be DatabaseMessageResources");
	}
	
	protected DatabaseMessageResourcesManager(String schema) {
		frontEndModules = new HashMap<String, String>();
		backEndMessages = new HashMap<String, String>();
		locales = new HashMap<String, String>();
		this.schema = schema;
	}
	/**
	 * key:"{localeKey}.{module}"
	 * value:该语言版本下指定模块的前端消息JSON字符串缓存。
	 */
	protected Map<String, String> frontEndModules;

	/**
	 * <"zh_CN.{key}", "value">
	 */
	protected Map<String, String> backEndMessages;

	/**
	 * Used as a set of locale keys whose back-end messages are already in backEndMessages. Each
	 * value equals its key.
	 */
	protected Map<String, String> locales;

	public String getFrontEndJSONString(String localeKey, String module) throws NDSException {
		String key = messageKey(localeKey, module);
		synchronized (frontEndModules) {
			// Only non-empty results are cached, so a module that yields no data is queried
			// through the DAO again on each call.
			if (frontEndModules.containsKey(key)) {
				return frontEndModules.get(key);
			}

			JSONObject jsonObj = DatabaseMessageResourcesDao.getInstance().getFrontEndMessages(localeKey, module, schema);
			if (jsonObj.length() > 0) {
				String joStr = jsonObj.toString();
				frontEndModules.put(key, joStr);
				return joStr;
			} else {
				logger.error("条件为：localeKey = " + localeKey + ", module = " + module + " 时，从数据库查询到的数据为空");
				return null;
			}
		}
	}

	public String getBackEndMessage(Locale locale, String key) {
		String localeKey = localeKey(locale);
		String originalKey = messageKey(localeKey, key);
		
		String message = null;
		message = findMessage(locale, key, originalKey);
		if (message != null) {
			return message;
		}

		return null;
	}

	/**
	 * After clearing, the next lookup for any locale reloads it through the DAO.
	 */
	public synchronized void reload() {
		synchronized (frontEndModules) {
			frontEndModules.clear();
		}
		synchronized (backEndMessages) {
			backEndMessages.clear();
		}
		locales.clear();
	}

	/**
	 * The whole method runs under the manager's lock, so concurrent first lookups for a locale
	 * wait instead of loading twice.
	 */
	protected synchronized void loadLocale(String localeKey) {
		if (logger.isTraceEnabled()) {
			logger.trace("loadLocale(" + localeKey + ")");
		}
		
		if (locales.get(localeKey) != null) {
			return;
		}
		locales.put(localeKey, localeKey);
		
		Map<String,String> map = null;
		try {
			map = DatabaseMessageResourcesDao.getInstance().getBackEndMessages(localeKey,schema);
		} catch (NDSException e) {
			logger.error("--- 调用dao的getBackEndMessages方法时抛出了异常");
			logger.error(e.getMessage(), e);
		}
		if (map == null || map.isEmpty()) {
			locales.remove(localeKey);
		} else {
			synchronized (backEndMessages) {
				Set<Map.Entry<String, String>> set = map.entrySet();
				Iterator<Map.Entry<String, String>> it = set.iterator();
				Map.Entry<String, String> en = null;
				String key, val;
				while (it.hasNext()) {
					en = it.next();
					key = en.getKey();
					val = en.getValue();
					backEndMessages.put(messageKey(localeKey, key), val);
				}
			}
		}
	}

	private String messageKey(String localeKey, String muduleOrKey) {
		return localeKey + "." + muduleOrKey;
	}

	private String localeKey(Locale locale) {
		// A null locale gives an empty locale key, so lookups use keys such as ".key".
		return (locale == null) ? "" : locale.toString();
	}

	private String findMessage(Locale locale, String key, String originalKey) {
		String localeKey = localeKey(locale);
		return findMessage(localeKey, key, originalKey);
	}

	private String findMessage(String localeKey, String key, String originalKey) {
		loadLocale(localeKey);
		String message;
		String messageKey = messageKey(localeKey, key);
		// A found message is copied under originalKey only when that key differs from the key that
		// was looked up.
		boolean addIt = !messageKey.equals(originalKey);
		synchronized (backEndMessages) {
			message = backEndMessages.get(messageKey);
			if (message != null && addIt) {
				backEndMessages.put(originalKey, message);
			}
		}
		return (message);
	}

}
