/*
 * Reloads the in-memory table definitions for the caller's data source, letting only one reload
 * per schema run at a time. execute takes a Redis lock keyed by the data source name, runs
 * execute0 inside it, and releases the lock in a finally block only when a token was obtained.
 * execute0 checks permissions and the schema "modify" setting. It then either loads from Redis
 * alone or validates directory metadata and reloads from the database. It returns a message with
 * the elapsed seconds.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.EJBUtils;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.monitor.MonitorManager;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.schema.TableManagerLoader;
import com.cyrelix.nea.core.security.NDSSecurityException;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.RedisLock;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Properties;

import org.json.JSONArray;

public class ReloadSchema extends Command{
	/**
	 * Reloads the table definitions, either from redis only or from the database.
	 */
	private ValueHolder execute0(DefaultWebEvent event) throws NDSException, RemoteException {
		User user =	event.getContext().getUser();
		// The caller passes if named "root" or if an admin; anyone else gets a security exception
		// before any work or timing starts.
		if ( !"root".equals(user.getName()) && !user.isAdmin()) {
		    throw new NDSSecurityException("@no-permission@");		
		}
		long t = System.currentTimeMillis();
		// A missing parameter becomes the text "null", which contains neither "redis" nor "force",
		// so it leads to a normal database reload.
		String args = String.valueOf(event.getParameterValue("args"));	
		Properties props = EJBUtils.getApplicationConfig().getConfigurations("schema").getProperties();

		ValueHolder v = null;

		
		String loadMessage = null;
		
		v = new ValueHolder();
		
		// The setting defaults to "true" when absent; any other value skips the reload and returns
		// a no-permission message instead of throwing.
		if (!"true".equalsIgnoreCase(props.getProperty("modify", "true"))) {
			v.put("message", "@exception@,@no-permission@");
		} else {
			if (args.contains("redis")) {
				try {
					TableManagerLoader loader = new TableManagerLoader();
					loadMessage = loader.loadFromRedisOnly(TableManager.getInstance());
					
				} catch ( Throwable tx) {
					Throwable tx2 = StringUtils.getRootCause(tx);
					throw new NDSException("Found " + tx2.getClass().getName() + " when reload:" + tx2.getMessage(), tx);
				}
			} else {
				// Matching is by substring, so args such as "force,redis" take the Redis branch
				// above and the force flag is never read.
				boolean force = args.contains("force");
				logger.debug("get connection");
				QueryEngine engine = QueryEngine.getInstance();
				Connection conn = engine.getConnection();
				try {
					logger.debug("validateDirectories");
					validateDirectories(conn);
				
					TableManagerLoader loader = new TableManagerLoader();
					loadMessage = loader.reload(event.getContext().
							getUserWeb().getDataSource(), TableManager.getInstance(),  conn, force, true);

					// Monitor listeners are reloaded only after a successful table reload, and
					// only when the monitor plugin is installed.
					if ( MonitorManager.getInstance().isMonitorPluginInstalled()) {
						MonitorManager.getInstance().reloadObjectActionListeners();
					
					}
				} catch ( Throwable tx) {
					// The root cause's class and message go into the new exception, and the
					// original throwable is kept as its cause.
					Throwable tx2 = StringUtils.getRootCause(tx);
					throw new NDSException("Found " + tx2.getClass().getName() + " when reload:" + tx2.getMessage(), tx);
				} finally {
					// Close errors are swallowed so they cannot replace an exception already
					// thrown by the reload.
					try {
						conn.close();
					} catch (Throwable t1 ) {}
				}				
			}
			
			// Elapsed time is shown in seconds, e.g. 2350 ms becomes 2.35.
			v.put("message","完成数据定义重新加载:"+ event.getContext().
					getUserWeb().getDataSource()+", 用时"+((System.currentTimeMillis()-t)/1000.0)+" 秒. " + (loadMessage == null? "":loadMessage));
		}
		return v;
	}
	
	private void validateDirectories(Connection conn) throws Exception {
		// Finds active tables whose directory row points back to a different table; any match
		// stops the reload before TableManagerLoader runs.
		JSONArray errTableNames = QueryEngine.getInstance().doQueryJSONArray("select a.name from ad_table a, DIRECTORY d where d.id = a.directory_id and a.id <> d.ad_table_id and a.isactive='Y'", new Object[0], conn);
		if ( errTableNames.length() > 0) {
			throw new NDSException("元数据错误：以下AD_TABLE的安全目录对象并非指向当前表记录:"+errTableNames.toString()+", 请检查或通过执行ERROR_DIRECTORY_DEAL存储过程修复.");
		}
	}
	
	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		String currentSchema = event.getContext().getUserWeb().getDataSource();
		String lockKey = "portal:tablemanager:lock$" + currentSchema;
		RedisLock redisLock = new RedisLock();
		String token = null;
		try {
			// only one reload per schema at a time
			token = redisLock.lock(lockKey, 30000, 40000);
			if (token == null) {
				throw new NDSException("数据库正在被加载，请稍后再试");
			}
			return execute0(event);
		} finally {
			if (token != null) {
				redisLock.unlock(lockKey, token);
			}
		}
	}
}
