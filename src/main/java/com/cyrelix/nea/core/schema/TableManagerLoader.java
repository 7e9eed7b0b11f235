/*
 * Keeps each schema's TableManager in step across servers by caching a Java-serialized copy in a
 * Redis hash and announcing changes on a Redis pub/sub channel. The hash for a schema holds two
 * fields: "data", the serialized manager, and "lastmodified", its load time. initLoad, reload and
 * getTableManagerFromRedisIfLatest compare that time with the database's schema modified date to
 * choose between the Redis copy and a fresh database build, and a database build rewrites the
 * hash. reload can then publish a Message, and onMessage on the other servers uses it to reload
 * their in-memory copy, or only their config when the type is "param".
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.control.util.EJBUtils;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.monitor.MonitorManager;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.web.config.QueryListConfigManager;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Receives channel messages through the onMessage override of JedisPubSub, and also provides the
 * load, store and reload methods used for the shared cache.
 */
public class TableManagerLoader extends JedisPubSub {
	private static Logger logger = LoggerFactory.getLogger(TableManagerLoader.class);
	
	/**
	 * Pub/sub channel used both to publish change notices and to filter incoming ones in
	 * onMessage.
	 */
	public final static String CHANNEL = "tablemanager";
	/**
	 * Suffixed with the schema name to form the hash key, e.g. "portal:tablemanager:" + "abc".
	 */
	public final static String REDIS_TABLEMANAGER_KEY_PREFIX="portal:tablemanager:";
	
	/**
	 * JSON payload of a channel notice, with keys schema, serverid, fullname and type; type is
	 * "param" for a config-only reload, otherwise metadata.
	 */
	private static class Message{
		 String schema;
		 String fullname;
		 String serverId;
		 String type;//param / metadata

		public String toJSONString() throws Exception
		{
			JSONObject jo =new JSONObject();
			jo.put("schema",schema);
			jo.put("serverid",serverId);
			jo.put("fullname",fullname);
			jo.put("type",type);
			return jo.toString();
		}
		public void parse(String msg) throws Exception{
			JSONObject jo = null;
			
			jo =new JSONObject(msg);
			schema=jo.optString("schema",null);
			serverId=jo.optString("serverid",null);
			fullname=jo.optString("fullname",null);
			// A missing key gives null, except type, which becomes "metadata" so that a bare
			// notice triggers a full metadata reload.
			type=jo.optString("type","metadata");//default to metadata
		}
	}

	/**
	 * Reloads the schema when another server announces a change on the channel
	 */
	@Override
    public void onMessage(String channel, String message) {
		// Messages from any other channel are ignored.
		if (!CHANNEL.equals(channel)) {
			logger.debug("Skip TableManagerLoader message for redis channel: " + channel);
			return;
		}
		Message msg =new Message();
		Connection conn=null;
		try {
			// An unparseable payload is logged and dropped before any connection is opened.
			msg.parse(message);
		} catch (Throwable tx) {
			logger.error("Error TableManagerLoader redis channel message:" + message, tx);
			return;
		}

		try {
			logger.debug("onMessage:{}", msg.toJSONString());
			//validate schema
			String sch = msg.schema;
			// Schemas that this server has not loaded are ignored.
			if(Database.getInstance().getSchemaFullName(sch)==null)
			{
				logger.debug("Not loaded schema {}",sch);
				return ;
			}
			// Opened before the checks below, so each return after it still reaches the close in
			// the finally block.
			conn = QueryEngine.getInstance().getConnection(sch);
			//validate server info
			String serverId = msg.serverId;
			// A notice is skipped when it came from this server, meaning both ids are equal or
			// both are unset; if only this server's id is unset, the notice is still processed.
			String thisServerId = ConfigValues.get("server.id");
			if ((Validator.isNotNull(thisServerId 	) && thisServerId.equals(serverId))
					|| (Validator.isNull(thisServerId) && Validator.isNull(serverId)))
			{
				logger.debug("Skip TableManagerLoader message as serverid the same: "+serverId+", while current portal is:"+thisServerId);
				return;
			}
			// A "param" notice only reloads the schema's config and leaves the TableManager alone.
			if("param".equals(msg.type))
			{
				Database.getInstance().reloadConfig(sch);
				return;
			}
			// schema has been loaded, just do simple modification
			TableManager tableManager = Database.getInstance().getTableManager(sch, false);
			if (tableManager != null) {
				// The thread-local schema is set for the reload and cleared in the finally block.
				// Passing force=false keeps the timestamp checks, and broadcast=false means the
				// receiver does not publish a notice of its own.
				Database.getInstance().setLocalThreadSchema(sch);
				reload(sch, tableManager,conn,false,false);
				logger.debug("TableManager reloaded for schema:{} ",sch);
			}
			else
			{
				logger.debug("TableManager not in memory for schema:{} ",sch);
			}
		} catch (Throwable tx) {
			logger.error("Fail to reload schema from redis",tx);
		}finally{
			try {
				conn.close();
			} catch (Throwable e) {	}
			Database.getInstance().clearLocalThreadSchema();
		}
	}

	/**
	 * Writes the object with standard Java serialization; the object graph must be Serializable.
	 * The bytes become the hash's "data" field.
	 */
	public byte[] serialize(Object object) throws IOException {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        byte[] bytes = null;

        baos = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        bytes = baos.toByteArray();

        return bytes;
    }
	
	/**
	 * Reverses serialize; callers cast the result to TableManager.
	 */
	public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;

        bais = new ByteArrayInputStream(bytes);
        ois = new ObjectInputStream(bais);

        return ois.readObject();
    }
	
	/**
	 * Reads the "data" field with no timestamp check and swaps it into the given manager, then
	 * refreshes monitor listeners when the plugin is installed. It returns a fixed status text.
	 */
	public String loadFromRedisOnly(TableManager tableManager) throws Exception{
		Jedis jedis = WebUtils.getJedis();
		try{
			String schema=tableManager.getSchemaName();
			String key = REDIS_TABLEMANAGER_KEY_PREFIX + schema;
			String field = "data";
			byte[] data= jedis.hget(key.getBytes(), field.getBytes()); 
			TableManager tm=(TableManager) this.deserialize(data);
			tableManager.replacePublicInstance(tm);
			if (MonitorManager.getInstance().isMonitorPluginInstalled()) {
				MonitorManager.getInstance().reloadObjectActionListeners();
			}
			logger.debug("Reload schema from redis, size="+data.length/1000.0+" KB");
			return "从Redis缓存中重构";
		}finally{
			try{
				jedis.close();
			}catch(Throwable t){
				
			}
		}
	}

	/**
	 * Returns the cached manager for the current schema of a default connection only when the
	 * Redis time is at least the database time. Example: redis 1000 and db 1000 return the copy;
	 * db 1001 returns null. Any error also returns null.
	 */
	public TableManager getTableManagerFromRedisIfLatest() {
		Connection conn =null;
		Jedis jedis = WebUtils.getJedis();
		
		try {
			QueryEngine engine = QueryEngine.getInstance();
			conn = engine.getConnection();
			String schema = QueryUtils.getCurrentSchema(conn);
			String key = REDIS_TABLEMANAGER_KEY_PREFIX + schema;
			String field = "data";
			if(jedis.exists(key))
			{
				// A missing "lastmodified" counts as 0, so the cached copy is used only when the
				// database date is also 0 or less.
				long redisLastModified = Tools.getLong(jedis.hget(key, "lastmodified"), 0L);
				
				DBSchemaLoader2 dbLoader = new DBSchemaLoader2();
				long dbLastModified = dbLoader.getSchemaModifiedDate(conn);
				logger.debug("redisLastModified=" + redisLastModified + ", dbLastModified=" + dbLastModified);
				if (redisLastModified >= dbLastModified)
				{
						byte[] data = jedis.hget(key.getBytes(), field.getBytes());
						TableManager tm = (TableManager) this.deserialize(data);
						logger.debug("Reload schema from redis which is up to date, as redisLastModified(="
								+ redisLastModified + ")>=dbLastModified(=" + dbLastModified + "), size="
								+ data.length / 1000.0 + " KB");
						return tm;
				}
			}
		} catch (Throwable tx) {
			logger.error("Fail to read tablemanager from redis", tx);
		} finally {
			try {
				conn.close();
			} catch (Throwable e) {
			}
			try {
				jedis.close();
			} catch (Throwable t) {
			}
		}
		return null;
	}
	
	/**
	 * Load table manager from redis if it is up to date, otherwise from db and store it to redis
	 * @param dataSource
	 * @return
	 * @throws QueryException
	 * @throws IOException
	 * @throws SQLException
	 */
	public TableManager initLoad(String schema, DataSource dataSource) throws QueryException, IOException, SQLException {
		
		// A null schema falls back to the database's default schema.
		if (Validator.isNull(schema)) {
			schema = Database.getInstance().getDefaultSchema();
		}
		// This connection is used both for the date check and for a database build, and the outer
		// finally closes it.
		Connection conn = dataSource.getConnection();
		try {
			
			try (Jedis jedis = WebUtils.getJedis()) {
				String key = REDIS_TABLEMANAGER_KEY_PREFIX + schema;
	
				// A null Jedis skips the cache check.
				if(jedis!=null&&jedis.exists(key))
				{
					String field = "data";
					long redisLastModified = Tools.getLong(jedis.hget(key, "lastmodified"), 0L);
					
					DBSchemaLoader2 dbLoader = new DBSchemaLoader2();
					long dbLastModified = dbLoader.getSchemaModifiedDate(conn);
					logger.debug("redisLastModified=" + redisLastModified + ", dbLastModified=" + dbLastModified);
					// Same rule as getTableManagerFromRedisIfLatest. If deserializing fails, the
					// error is logged and the manager is rebuilt from the database.
					if (redisLastModified >= dbLastModified)
					{
						try {
							byte[] data = jedis.hget(key.getBytes(), field.getBytes());
							TableManager tm = (TableManager) this.deserialize(data);
							logger.debug("Reload schema from redis which is up to date, as redisLastModified(="
									+ redisLastModified + ")>=dbLastModified(=" + dbLastModified + "), size="
									+ data.length / 1000.0 + " KB");
							return tm;
						} catch (Throwable tx2) {
							logger.error("Fail to load schema from redis", tx2);
						}
						
					}
				}
	
				// Builds a new manager from the database using the "schema" config properties.
				Properties props = EJBUtils.getApplicationConfig().getConfigurations("schema").getProperties();
				TableManager tableManager = new TableManager(schema);
				tableManager.initDB(props, true,conn);
	
				// The key is deleted first so only the two fields written here remain. The stored
				// load time is what later comparisons with the database date use. No notice is
				// published from here.
				jedis.del(key);
				byte[] tmData = this.serialize(tableManager);
				HashMap<byte[], byte[]> map = new HashMap<byte[], byte[]>();
				map.put("data".getBytes(), tmData);
				map.put("lastmodified".getBytes(), String.valueOf(tableManager.getLoadTime()).getBytes());
				jedis.hmset(key.getBytes(), map);
				logger.debug("Store to redis with key:" + key + ", and tablemanager size:" + tmData.length / 1000.0 + " KB");
				
				return tableManager;
			}
		} finally {
			try {
				conn.close();
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * reload meta data from database if cache is out of date
	 *
	 * @param schema
	 * @param tableManager
	 * @return
	 * @throws Exception
	 */
	public String reload(String schema, TableManager tableManager, Connection conn,boolean force,boolean broadcastRedisChange) throws Exception {
		// The query list config cache is cleared on every call, even when no reload turns out to
		// be needed.
		QueryListConfigManager.getInstance().clearAll();
		
		String key=REDIS_TABLEMANAGER_KEY_PREFIX+schema;
		boolean isRedis = true;
		Jedis jedis = isRedis ? WebUtils.getJedis():null;
		String retunMessage=null;
		try {
			String field="data";
			//check first for reload time
			if(!force&&jedis!=null&&jedis.exists(key))
			{
				//redis存储的表结构信息最近更新时间，默认为0
				long memLastModfied = tableManager.getLoadTime();
				long redisLastModified = Tools.getLong(jedis.hget(key, "lastmodified"), 0L);
				
				
				//表最近更新时间
				DBSchemaLoader2 dbLoader = new DBSchemaLoader2();
				long dbLastModified = dbLoader.getSchemaModifiedDate(conn);
				logger.debug("memLastModfied=" + memLastModfied + ", redisLastModified=" +redisLastModified+ ", dbLastModified=" + dbLastModified);
				// 如果表元数据最近一次加载时间 >= 表最近刷新时间 且 表元数据最近一次加载时间 >= reids中最近一次刷新时间
				if (memLastModfied >= dbLastModified && memLastModfied >= redisLastModified && !force)
				{
					retunMessage= "Find memLastModfied(=" + memLastModfied + ") >=dbLastModified(="+dbLastModified+") and redisLastModified(="+redisLastModified+"), no reload needed";
					logger.debug(retunMessage);
					return "未检测到元数据变化";
				}
				
				// Redis must be strictly newer than both. Example: mem 300, db 400 and redis 450
				// load the Redis copy; mem 500, db 600 and redis 550 fall through to a database
				// build. A failed deserialize also falls through.
				if (redisLastModified > dbLastModified && redisLastModified > memLastModfied&&!force)
				{
					try {
						byte[] data = jedis.hget(key.getBytes(), field.getBytes());
						TableManager tm = (TableManager) this.deserialize(data);
						tableManager.replacePublicInstance(tm);
						if (MonitorManager.getInstance().isMonitorPluginInstalled()) {
							MonitorManager.getInstance().reloadObjectActionListeners();
						}
						retunMessage="Reload schema from redis which is up to date, as redisLastModified(="+redisLastModified+")>=dbLastModified(="+dbLastModified+"), size="+data.length/1000.0+" KB";
						logger.debug(retunMessage);
						return "从Redis缓存完成重载";
					} catch (Throwable tx2) {
						logger.error("Fail to load schema from redis",tx2);
					}
				}
			}
			
			// Builds from the database and swaps the result into the given manager; monitor
			// listeners are then refreshed because the object definitions changed.
			Properties props = EJBUtils.getApplicationConfig().getConfigurations("schema").getProperties();
			TableManager tm=new TableManager(schema);
			tm.initDB(props, true,conn);
			tableManager.replacePublicInstance(tm);
			if (MonitorManager.getInstance().isMonitorPluginInstalled()) {
				MonitorManager.getInstance().reloadObjectActionListeners();
			}
			if(isRedis){
				// Rewrites the hash from TableManager.getInstance() and its load time, which
				// becomes the timestamp that other servers compare against.
				jedis.del(key);
				byte[] tmData = serialize(TableManager.getInstance());
				HashMap<byte[],byte[]> map = new HashMap<byte[], byte[]>();
				map.put("data".getBytes(), tmData);
				map.put("lastmodified".getBytes(), String.valueOf(TableManager.getInstance().getLoadTime()).getBytes());
				jedis.hmset(key.getBytes(), map);
				logger.debug("Store to redis with key:"+key+", and tablemanager size:"+tmData.length/1000.0+" KB");
				// Only a forced reload also clears the translation cache.
				if(force)
				{
					//cleaning cache
					WebUtils.clearTranslationCache();
				}
				// The notice carries this server's id, so onMessage here skips it while other
				// servers reload from the hash just written.
				if(broadcastRedisChange)
				{
					Message msg = new Message();
					msg.schema = schema;
					msg.fullname = Database.getInstance().getSchemaFullName(schema);
					msg.serverId = ConfigValues.get("server.id");
					msg.type="metadata";
					String message = msg.toJSONString();
					jedis.publish(CHANNEL, message);
					logger.debug("Notify schema change:" + message);
				}
				retunMessage="Read from db, and store to redis with key:"+key+", and tablemanager size:"+tmData.length/1000.0+" KB";
				retunMessage="从数据库中读取并更新Redis缓存";
				logger.debug(retunMessage);
				return retunMessage;
			}else{
				retunMessage="从数据库中读取";
				retunMessage="Read from db without redis";
	        	logger.debug(retunMessage);
	        	return retunMessage;
			}
		} finally {
			try{
				jedis.close();
			}catch(Throwable t){}
		}
	}
	
	/**
	 * Tells the other servers to reload only their config for the schema. Any failure is rethrown
	 * as the unchecked NDSRuntimeException.
	 */
	public static void publishParamLoadedMessage(String schema) {
		try (Jedis jedis = WebUtils.getJedis()) {
			Message msg = new Message();
			msg.schema = schema;
			msg.fullname = Database.getInstance().getSchemaFullName(schema);
			msg.serverId = ConfigValues.get("server.id");
			msg.type = "param";
			String message = msg.toJSONString();
			jedis.publish(CHANNEL, message);
			logger.debug("Notify schema change:" + message);
		} catch (Exception ex) {
			throw new NDSRuntimeException("Fail to publish message for param reload", ex);
		}
	}
}
