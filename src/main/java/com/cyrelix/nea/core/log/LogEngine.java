/*
 * Holds one lazily created engine that routes each logged event to the listener registered for its
 * event type. init reads the listener class list, picks the data source and database type, and
 * builds the type-to-listener map; startService then starts the listeners, and onLog forwards
 * events only while the engine is in service. Listeners call getConnection and getDBType from
 * start and from their writer threads, so both must be set before they start.
 */
package com.cyrelix.nea.core.log;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.event.LoggableEvent;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.InstancePool;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogEngine is responsible for delegate the log event to individual log listener 
 * The configuration for log engine supports following properties
 *   logevent.listeners:   Comma separated list of listener class  
 *   logevent.datasource:  the datasource used to write log table
 *   logevent.dbtype:      the database type used to write the log table
 */
public class LogEngine {
	
	private static final Logger logger = LoggerFactory.getLogger(LogEngine.class);
	
	public static final int DB_ORACLE=1;
	public static final int DB_MYSQL=2;
	
    private static LogEngine instance=null;

	
    private boolean inService=false;
	private HashMap<Integer, LogListener> listeners;
	private LogMeter meter;
	
	private DataSource datasource;
	private int dbType;
	
	private LogEngine() {
	}

	private void init() {
		// Without a listener list, init returns before setting listeners, datasource or meter, and
		// onLog then does nothing.
		String[] lsnrs = WebUtils.getPropertyArray("logevent.listeners");
		if (lsnrs==null) return;
		try  {
			Context ctx = new InitialContext();
		    String name  = ConfigValues.get("logevent.datasource", ConfigValues.get("jndi.datasource"));
			logger.info ("Using datasource:"+name);
		    // An empty data source name falls back to the database default; any other name is
		    // looked up through JNDI.
		    datasource = Validator.isNull(name) ? Database.getInstance().getDefaultDataSource() : (DataSource) ctx.lookup(name);
		    
		    String type = ConfigValues.get("logevent.dbtype");
			// Only "mysql", in any case, selects MySQL; any other or missing value selects Oracle.
			if ("mysql".equalsIgnoreCase(type)) {
				dbType = DB_MYSQL;
			} else {
				dbType = DB_ORACLE;
			}
			
			listeners = new HashMap<Integer, LogListener>();
			for(int i=0;i<lsnrs.length;i++) {
				String className = lsnrs[i];
				LogListener ll = (LogListener)InstancePool.get(className); 
				ll.init();
				// Listeners are keyed by the type they report, so a later class with the same type
				// replaces an earlier one.
				listeners.put(ll.getLogEventType() , ll);
			}
			
		} catch (NamingException e) {
			logger.error("Fail to init context",e);
		}
		
		meter=new LogMeter(Tools.getInt(WebUtils.getProperty("logevent.meter.cachesize"), 5));
	}	
	
	/**
	 * The first call creates the engine and starts it with a full init.
	 */
	public static LogEngine getInstance() {
		if (instance==null) {			
			instance=new LogEngine();
			instance.startService(true);	
		}
		return instance;
	}
	
	
	public String getStatistics() {
		return meter==null ? null : meter.getMessage();	
	
	}
	public String getListenersStatistics() {
		return null;
	}
	
	/**
	 * With forceInit, existing listeners are destroyed and the map rebuilt before starting;
	 * without it, the current listeners are restarted as they are. Each listener's init runs
	 * before its start.
	 */
	public void startService(boolean forceInit) {
		if (forceInit) {
			if (listeners!=null) {
				for(LogListener lsrn:listeners.values()) {
					lsrn.destroy();
				}
			}
		    instance.init();
		}
		
		if (listeners!=null) {
			for(LogListener lsrn:listeners.values()) {
				if (forceInit) {
					lsrn.init();
				}
				lsrn.start();
			}
		}
		inService=true;
		logger.info("LogEngine started");
	}
	
	public void stopService() {
		inService=false;
		if (listeners!=null) {
			for(LogListener lsrn:listeners.values()) {
				lsrn.stop();
			}
		}
		logger.info("LogEngine stopped");
	}
	
	
	
	public void destroy() {
		inService=false;
		if (listeners!=null) {
			for(LogListener lsrn:listeners.values()) {
				lsrn.destroy();
			}
		}
		listeners=null;
		if (meter!=null) {
			meter.clear();
		}
		meter=null;
		logger.info("LogEngine destroied");
	}

	public boolean inService() { return inService; }
	/**
	 * An event whose type has no registered listener is counted by the engine meter and then
	 * ignored.
	 */
	public void onLog(LoggableEvent event) {			
		if (!inService) return;
		if (meter!=null) {
			meter.hit();
		}
		if (listeners!=null) {
			LogListener lsnr = listeners.get(event.getType());
			if (lsnr!=null) {
				lsnr.onLog(event);
			}
		}
	}
	
	public Connection getConnection() throws SQLException {
		return datasource.getConnection();
	}
	
	public int getDBType() {
		return dbType;
	}


}
