/*
 * Collects what changes on a loaded UserWebImpl during a request and writes those changes to Redis
 * in one pipelined batch. The setters record string attributes, whether the user object itself
 * changed, and named property values, and each setter marks the state as changed.
 * saveChangesToRedis does one of three things: it skips, it only refreshes expiry, or it writes
 * the attribute hash, the serialized user object when flagged, and the property hash for the
 * user's data source. Property values that are not Serializable are not sent to Redis; they go to
 * the in-process cache through SessionUtils.cacheLocalValue.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.util.NDSRuntimeException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 认证会话的变更状态，记录UserWebImpl载入之后的属性变化
 * 通过saveChangesToRedis方法，认证会话信息得以存储在Redis服务器上
 *
 */
public class SessionChangeState {

	/**
	 * 即使没发现认证信息更新，如果这段时间内有用户访问过，也会去重新更新过期时间。以保证认证信息不会被认为过期而被清理了
	 * 默认1分钟，这样可以减少对Redis服务器发起的更新expire
	 */
	private static final int IDLE_INTERVAL_FOR_ACCESS_IN_SECONDS = 60;
	private UserWebImpl userWeb;
	private String token;
	/**
	 * String attributes written with HMSET to the token's :attr hash; lastAccessedTime is added to
	 * it on every save that reaches Redis.
	 */
	private HashMap<String,String> attributes;
	private boolean userWebChanged;
	/**
	 * Keys are byte arrays, so lookups go by array identity rather than content; setUserWebProp
	 * removes any entry with the same name before putting a new one.
	 */
	private HashMap<byte[],byte[]> props;
	/**
	 * Set by every setter except setUserWebChanged(false); while it stays false, saving only
	 * refreshes expiry, and only once the idle interval has passed.
	 */
	private boolean changed=false;
	/**
	 * Milliseconds since the epoch, compared directly with System.currentTimeMillis().
	 */
	private long lastAccessedTimeRecordedInRedis;
	/**
	 * Lifetime in seconds passed to EXPIRE for every key of the token.
	 */
	private int maxInterval;

	/**
	 * 创建一个认证会话状态
	 * @param userWeb 认证会话内容
	 * @param token 登录认证凭证
	 * @param lastAccessedTimeRecordedInRedis 在Redis中记录的最后访问时间
	 * @param maxInterval token在Redis中的过期时长
	 */
	public SessionChangeState(UserWebImpl userWeb, String token, long lastAccessedTimeRecordedInRedis, int maxInterval){
		this.userWeb = userWeb;
		this.token = token;
		this.lastAccessedTimeRecordedInRedis = lastAccessedTimeRecordedInRedis;
		this.maxInterval = maxInterval;
		attributes = new HashMap<String,String>();
		props = new HashMap<byte[],byte[]>();
	}
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
		changed = true;
	}

	public void setUserWebChanged(boolean changed) {
		userWebChanged = changed;
		if(changed)
			this.changed = true;
	}

	public void setUserWebProp(String name, Object value) {
		try {
			byte[] nameBytes = name.getBytes("UTF-8");
			// A fresh nameBytes array would never match an existing key by identity, so an older
			// entry with equal bytes is removed first to avoid two fields for one name.
			props.keySet().removeIf(k -> Arrays.equals(k, nameBytes));
			if (value == null) {
				// A null value is kept as a marker; saveChangesToRedis turns it into an HDEL of
				// that field.
				props.put(nameBytes, null);
			} else if (value instanceof Serializable) {
				byte[] obj = SessionUtils.serialize(
						(Serializable) value);
				props.put(nameBytes, obj);
			} else {
				// This value stays in process memory under token and data source; addValue throws
				// when local caching is disabled, and that exception is wrapped below.
				SessionUtils.cacheLocalValue(token,userWeb.getDataSource(),name,value);
			}
			changed = true;
		} catch (Exception ex) {
			throw new NDSRuntimeException(ex.getLocalizedMessage(), ex);
		}
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * 把认证信息更新到Redis服务器上，或者更新有效期
	 * @throws IOException
	 */
	public void saveChangesToRedis() throws IOException {
		// Example: with no changes and a recorded access at time t, calls before t+60000 ms return
		// without touching Redis; later calls fall through and refresh expiry.
		if (!changed && System.currentTimeMillis() < lastAccessedTimeRecordedInRedis+IDLE_INTERVAL_FOR_ACCESS_IN_SECONDS*1000) {
			return;
		}
		Jedis jedis = WebUtils.getJedis();
		try {
			String key = "portal:token:" + token + ":attr";
			// If the attr hash is gone, nothing is written, so a removed or expired session is not
			// recreated.
			if (!jedis.exists(key)) 
				return;

			//update last access time
			attributes.put("lastAccessedTime", String.valueOf((System.currentTimeMillis())));

			//所有的key，之后需要统一更新过期时间
			Set<String> keys = jedis.keys("portal:token:" + token + ":*");

			//开启流水线操作
			Pipeline pipe = jedis.pipelined();
			//更新用户认证属性
			pipe.hmset(key, attributes);
			key = "portal:token:" + token + ":usrobj";
			//更新用户认证对象
			if (userWebChanged)
				pipe.set(key.getBytes("UTF-8"), SessionUtils.serialize(
						userWeb));
			key = "portal:token:" + token + ":usrprop:"+ userWeb.getDataSource();
			//删除空的属性
			ArrayList<byte[]> emptyKeys = new ArrayList();
			for(byte[] key2 : props.keySet()){
				byte[] v2 = props.get(key2);
				if(v2 == null){
					emptyKeys.add(key2);
				}
			}
			// Removal happens in a second loop because removing while iterating props.keySet()
			// would throw ConcurrentModificationException.
			for(byte[] key2 : emptyKeys)
				props.remove(key2);
			//删除用户认证其他属性
			pipe.hdel(key.getBytes("UTF-8"), emptyKeys.toArray(new byte[emptyKeys.size()][]));
			//更新用户认证其他属性
			pipe.hmset(key.getBytes("UTF-8"), props);
			// The usrprop key gets its own EXPIRE because the HMSET above may have just created
			// it, and then it is absent from keys.
			pipe.expire(key, maxInterval);
			//更新过期时间
			keys.forEach((k)->pipe.expire(k, maxInterval));
			//流水线方式执行操作
			pipe.sync();
		} finally {
			jedis.close();
		}
	}
}
