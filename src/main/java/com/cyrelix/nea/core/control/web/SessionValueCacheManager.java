/*
 * In-process store for session values that cannot go to Redis, nested from token to schema to key
 * to value. getInstance creates the single instance lazily. When
 * SESSION_ALLOW_CACHE_UNSERIALIZABLE is on, it also starts a daemon thread that once an hour lists
 * the token :attr keys in Redis and drops local tokens whose key is gone. When the setting is off,
 * addValue refuses every value, so the map stays empty and no cleanup thread runs. Each level is a
 * synchronized LinkedHashMap, which keeps insertion order.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 缓存本地会话值
 *
 */
public class SessionValueCacheManager {
	private static Logger logger = LoggerFactory.getLogger(SessionValueCacheManager.class);
	
	/**
	 * Pause between cleanup passes: 3600 s, multiplied by 1000 to give 3,600,000 ms for
	 * Thread.sleep.
	 */
	private static final int CHECK_INTERVAL_SECONDS = 3600;

	private static SessionValueCacheManager instance = null;
    
    //按照token--schema,属性的方式缓存类型
    private Map<String, Map<String, Map<String, Object>>> tokens = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Map<String, Object>>>());
	
	private SessionValueCacheManager() {
		
	}
	
	/**
	 * synchronized makes the null check and the creation atomic, so concurrent first calls build
	 * one instance and start at most one cleanup thread.
	 */
	public static synchronized SessionValueCacheManager getInstance() {
		if(instance==null) {
			instance = new SessionValueCacheManager();
			instance.init();
		}
		return instance;
	}
	
	/**
	 * Values move to newToken only when oldToken has any; an existing entry for newToken is
	 * overwritten.
	 */
	public void replaceToken(String oldToken, String newToken) {
		Map<String, Map<String, Object>> val = tokens.get(oldToken);
		if(val != null) {
			tokens.put(newToken, val);
			tokens.remove(oldToken);
		}
	}

	/**
	 * Builds a readable dump such as {T1:{s1:{k:String@123(text)}; each value shows its simple
	 * class name, its hashCode and its toString.
	 */
	public String getDetail() {
		StringBuilder sb = new StringBuilder("{");
		for(String token: tokens.keySet()) {
			Map<String, Map<String, Object>> schemas = tokens.get(token);
			sb.append(token).append(":{");
			for(String schema: schemas.keySet()) {
				Map<String, Object> vals = schemas.get(schema);
				sb.append(schema).append(":{");
				StringBuilder sub=new StringBuilder();
				for(String key: vals.keySet()) {
					Object val = vals.get(key);
					sub.append(key).append(":").append(val==null?"null":val.getClass().getSimpleName()+"@"+val.hashCode()+"("+val.toString()+")").append(",");
				}
				// Drops the comma after the last key; a schema with no keys gives an empty pair of
				// braces.
				if(sub.length()>0) sub.deleteCharAt(sub.length()-1);
				sb.append(sub.toString()).append("},");
			}
			sb.deleteCharAt(sb.length()-1);
			sb.append("},");
		}
		if(sb.length()>2)sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	//清除所有缓存
	public void clear() {
		int size = tokens.size();
		tokens.clear();
		logger.info("Total "+size+" tokens are removed from SessionValueCacheManager");
	}
	 
	public int getCachedTokenCount() {
		return tokens.size();
	}

	//清除某个认证凭证的所有缓存
	public Map<String, Map<String, Object>> removeToken(String token) {
		return tokens.remove(token);
	}

	//清除某个认证凭证所属SCHEMA的缓存
	public Map<String, Object> removeToken(String token, String schema) {
		Map<String, Map<String, Object>> val = tokens.get(token);
		if(val != null) {
			Map<String, Object> schemaObj = val.remove(schema);
			return schemaObj;
		}
		return null;
	}
	
	//清楚某一个认证凭证下SCHEMA的某个属性缓存
	public Object removeToken(String token, String schema, String key) {
		Map<String, Map<String, Object>> val = tokens.get(token);
		if(val != null) {
			Map<String, Object> schemaObj = val.get(schema);
			if(schemaObj != null) {
				return schemaObj.remove(key);
			}
		}
		return null;
	}
	
	//获取某个认证凭证下的某个schema的所有缓存
	public Map<String, Object> getTokenValues(String token, String schema) {
		Map<String, Map<String, Object>> val = tokens.get(token);
		if(val != null) {
			Map<String, Object> schemaObj = val.get(schema);
			if(schemaObj == null)
				return null;
			// Callers get a read-only view; later addValue calls for the same token and schema
			// show through it.
			return Collections.unmodifiableMap(schemaObj);
		}
		return null;
	}
	
	//添加缓存
	public void addValue(String token, String schema, String key, Object value){
		// Checked before anything is stored; the exception reaches
		// SessionChangeState.setUserWebProp through SessionUtils.cacheLocalValue and is wrapped
		// there.
		if(!ConfigValues.SESSION_ALLOW_CACHE_UNSERIALIZABLE){
			logger.error("Not allow local cache, yet following value are requested: token="+token+", key="+key+", value="+value);
			throw new NDSRuntimeException("不允许建立本地Session变量缓存，请检查变量:"+key);
		}
		
		// The schema map and the key map are created on first use.
		Map<String, Map<String, Object>> schemas = tokens.get(token);
		if(schemas==null){
			schemas = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
			tokens.put(token, schemas);
		}
		Map<String, Object> val = schemas.get(schema);
		if(val==null){
			val = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
			schemas.put(schema, val);
		}
		val.put(key, value);
	}
	
	//检查所有的认证凭证是否有效
	private void checkRedis(){
		Set<String> tokensInRedis = null;
		boolean success = false;
		Jedis jedis = WebUtils.getJedis();
		try{
			// KEYS lists every token attr hash in Redis; any local token whose :attr key has
			// expired or been deleted is dropped below.
			tokensInRedis=jedis.keys("portal:token:*:attr");
			success=true;
		}catch(Throwable tx){
			logger.error("Fail to check redis for tokens",tx);
		}finally {
			jedis.close();
		}
		if(!success)//如果没有成功连接上redis，则不对本地缓存做更改
			return;
		// A null result is treated as an empty set, so every cached token would then be removed.
		if(tokensInRedis==null)
			tokensInRedis=new HashSet<String>();
		
		int cnt=0;
		// Iterating a synchronizedMap's key set needs the map's own lock; it.remove deletes the
		// entry from the map itself.
		synchronized(tokens) {
		for(Iterator<String> it = tokens.keySet().iterator(); it.hasNext();) {
			String token = it.next();
			//检查本地缓存中的认证凭证在REDIS中是否还存在
			//不存在的就删除
			if(!tokensInRedis.contains("portal:token:"+token+":attr")) {
				it.remove();
				cnt++;
			}
		}
		}
		logger.debug("Removed "+cnt+" token values, remained "+tokens.size());
	}
	
	/**
	 * 启动一个线程定时对照redis的token，清除已经不存在的，防止内存无限上涨
	 */
	private void init() {
		// With caching off, addValue never stores anything, so no cleanup thread is started.
		if(!ConfigValues.SESSION_ALLOW_CACHE_UNSERIALIZABLE) {
			return;
		}
		//启动一个线程，1小时检查一次，如果redis中token已经不存在，则删除以避免内存无限上涨
	    Runnable exec = new Runnable(){
	    		public void run(){
	    			while(true) {
					//每1小时执行检查一次
		    			try {
						// An interrupt ends the loop, so the thread can be stopped.
						Thread.sleep(CHECK_INTERVAL_SECONDS*1000);
					} catch (InterruptedException e) {
						return;
					}
		    			checkRedis();
	    			}
	    		}
	    };
	    // The thread is a daemon, so it does not block JVM exit.
	    Thread thread = new Thread(exec,"Portal.SessionValueCacheManager");
	    thread.setDaemon(true);
	    thread.start();
	}
	
}
