/*
 * Writes click events to the u_clk table asynchronously. LogEngine hands each event to onLog,
 * which counts it in a LogMeter and puts it on a bounded queue. start launches a configured number
 * of daemon writer threads; each holds its own connection and prepared insert, takes events from
 * the queue and binds them in writeLog. init must run before start, because it creates the queue,
 * thread count and meter, and stop sets the shared isStopped flag and interrupts the writers until
 * none remain.
 */
package com.cyrelix.nea.core.log;

import com.cyrelix.nea.core.event.ClickEvent;
import com.cyrelix.nea.core.event.LoggableEvent;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickListener implements LogListener {
	private final static Logger logger = LoggerFactory.getLogger(ClickListener.class);
	
	private BlockingQueue<LoggableEvent> queue;
	private boolean isStopped;
	private ThreadGroup thgroup;
	private int writeThreadCount;
	private LogMeter meter;	
	
	public void destroy() {
		if (!isStopped) {
			this.stop();
		}
		queue=null;
		thgroup=null;
		meter.clear();
	}
	public int getLogEventType() {
		return 1;
	}
	
	public String getStatistics() {   
		return meter.getMessage();
	}	
	
	/**
	 * Binds the nine placeholders of the insert built in start, in column order; logtime comes
	 * from sysdate in the SQL itself. A null from a poll timeout or a non-click event fails the
	 * instanceof test, so nothing is written.
	 */
	void writeLog(LoggableEvent event, PreparedStatement pstmt) throws java.sql.SQLException {
		if (!(event instanceof ClickEvent)) return;
		ClickEvent evt = (ClickEvent)event;
		pstmt.setInt(1, evt.getTableId() );
		pstmt.setString(2, TableManager.getInstance().getTable(evt.getTableId()).getDescription(TableManager.getDefaultSysLocale()) );
		pstmt.setInt(3, evt.getRecordId() );
		// Member ids of zero or below are written as NULL.
		if (evt.getMbrId()<=0) {
			pstmt.setNull(4,java.sql.Types.INTEGER);
		} else {
		    pstmt.setInt(4, evt.getMbrId() );
		}
		
		pstmt.setString(5, evt.getClient() );
		pstmt.setString(6, evt.getOsType() );		
		pstmt.setString(7, evt.getIpAddr() );
		pstmt.setString(8, evt.getSessionId() );
		
		// User ids of 1 or below are written as NULL.
		if (evt.getUserId()<=1) {
			pstmt.setNull(9,java.sql.Types.INTEGER);
		} else {
			pstmt.setInt(9, evt.getUserId() );
		}
		    			
		pstmt.executeUpdate();
	}
	
	public void init() {
		// Queue capacity, writer count and meter size come from configuration, with defaults of
		// 1000, 1 and 5.
		queue = new ArrayBlockingQueue(ConfigValues.get("logevent.click.cachesize",1000));
		writeThreadCount = ConfigValues.get("logevent.click.threads",1);
		meter = new LogMeter(ConfigValues.get("logevent.meter.cachesize",5));
	}

	public void onLog(LoggableEvent event) {
		if (isStopped) return;
		
		try {
			meter.hit();
			// If the queue stays full for one second, offer returns false and the event is
			// dropped, after it has already been counted by the meter.
			queue.offer(event,1,TimeUnit.SECONDS);
		} catch(InterruptedException e) {
			logger.error("Wait too long to log to db:"+e);
			return;
		}
	}

    public void start() {
		isStopped=false;
		thgroup = new ThreadGroup("ClickLogListener");
		String dbsql;
		// The Oracle form fills id from a sequence and the MySQL form leaves id out; any other
		// type aborts start before a thread is created.
		switch(LogEngine.getInstance().getDBType()) {
			case LogEngine.DB_ORACLE: dbsql="insert into u_clk(id, ad_table_id,TABLEDESC, record_id, c_mbr_id,logtime, client, ostype, ipaddr,sess,user_id) values(seq_u_clk.nextval, ?,?,?,?,sysdate,?,?,?,?,?)";break;
			case LogEngine.DB_MYSQL: dbsql="insert into u_clk(ad_table_id,TABLEDESC, record_id, c_mbr_id,logtime, client, ostype, ipaddr,sess,user_id) values(?,?,?,?,sysdate,?,?,?,?,?)";break;
			default: throw new NDSRuntimeException("Not supported dbtype:"+LogEngine.getInstance().getDBType());
		}
		for(int i=0;i<writeThreadCount;i++) {
			Thread t = new Thread(thgroup, new Runnable() {
				public void run() {
					Connection conn=null;
					PreparedStatement pstmt=null;
					try {
						conn=LogEngine.getInstance().getConnection();
						pstmt=conn.prepareStatement(dbsql);
						// The statement is prepared once per thread and reused for every event
						// until a database error forces a reconnect.
						while(!isStopped) {
							LoggableEvent event=null;
							try {
							    // The timeout lets the loop recheck isStopped at least every five
							    // seconds when no events arrive.
							    event = queue.poll(5,TimeUnit.SECONDS);
							    
							    writeLog(event, pstmt);
							} catch(InterruptedException e) {
								continue;
							} catch (java.sql.SQLException ex) {
								logger.error("Fail to write log to db:"+ex);
								try { pstmt.close(); } catch (Throwable t) {}
								try { conn.close(); } catch (Throwable t) {}
								try {
									conn=LogEngine.getInstance().getConnection();
									pstmt=conn.prepareStatement(dbsql);
								} catch (Throwable t) {
									logger.error("Fail to reopen click log connection:"+t);
								}
							} catch (RuntimeException ex) {
								logger.error("Fail to write log to db:"+ex);
							}
						}
					} catch (Throwable t) {
						logger.error("Fail to start click listener thread",t);
					} finally {
						try { if (pstmt!=null) pstmt.close(); } catch (Throwable t) {}
						try { if (conn!=null) conn.close(); } catch (Throwable t) {}
					}					
				}
			});
			// Daemon writers do not keep the JVM running at shutdown.
			t.setDaemon(true);
			t.start();
		}
		
    }
    /**
     * Interrupts the group's threads every 10 ms until enumerate finds none alive, so the group is
     * empty when destroyed; the interrupt wakes writers blocked in poll so they see isStopped.
     */
    public void stop() {
		isStopped=true;
		Thread[] ts = new Thread[writeThreadCount];		
		int cnt = thgroup.enumerate(ts);		
		while(cnt>0) {
			for(int i=0;i<cnt;i++) {
				try {
       			    if (ts[i]!=null) {
       			    	ts[i].interrupt();
					}
				} catch (Throwable t) {}
			}
            try { Thread.sleep(10); } catch (Throwable t){}
		    cnt = thgroup.enumerate(ts);
		}	
		thgroup.destroy();
    }	
}
