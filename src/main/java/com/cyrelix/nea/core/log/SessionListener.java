/*
 * Writes session events to the u_sess table off the caller's thread. onLog counts each event in a
 * LogMeter and queues it; writer threads started by start each open their own connection, prepare
 * one insert for the database type LogEngine reports, and drain the queue through writeLog. init
 * must run before start, and stop uses the shared isStopped flag plus interrupts to end the
 * writers.
 */
package com.cyrelix.nea.core.log;

import com.cyrelix.nea.core.event.LoggableEvent;
import com.cyrelix.nea.core.event.SessionEvent;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionListener implements LogListener {
	private final static Logger logger = LoggerFactory.getLogger(SessionListener.class);
	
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
		return 4;
	}
	
	public String getStatistics() {
		return meter.getMessage();
	}

	
	/**
	 * Binds six placeholders in the order of the insert built in start; a null from a poll timeout
	 * or any non-session event fails the instanceof test and writes nothing.
	 */
	void writeLog(LoggableEvent event, PreparedStatement pstmt) throws java.sql.SQLException {
		if (!(event instanceof SessionEvent)) return;
		SessionEvent evt = (SessionEvent)event;
		
		//log sql is "insert into u_sess(user_id, c_mbr_id,timein,timeout,duration,sess)" 
		if (evt.getUserId()<=1) {
			// User ids of 1 or below are written as NULL.
			pstmt.setNull(1,java.sql.Types.INTEGER);
		} else {
			pstmt.setInt(1, evt.getUserId() );
		}

		// Member ids of zero or below are written as NULL.
		if (evt.getMbrId()<=0) {
			pstmt.setNull(2,java.sql.Types.INTEGER);
		} else {
		    pstmt.setInt(2, evt.getMbrId() );
		}
				
		pstmt.setTimestamp(3, new Timestamp(evt.getTimeIn()));
		// The end time is derived from the duration in minutes: a timeIn of t ms with a duration
		// of 30 gives t + 1,800,000 ms.
		pstmt.setTimestamp(4, new Timestamp(evt.getTimeIn()+evt.getDuration()*60*1000));
		pstmt.setInt(5, evt.getDuration() );
		pstmt.setString(6, evt.getSessionId() );
		    			
		pstmt.executeUpdate();
		
	}
	
	public void init() {
		// Queue capacity, writer count and meter size come from configuration, with defaults of
		// 1000, 1 and 5.
		queue = new ArrayBlockingQueue(ConfigValues.get("logevent.session.cachesize",1000));
		writeThreadCount = ConfigValues.get("logevent.session.threads",1);
		meter = new LogMeter(ConfigValues.get("logevent.meter.cachesize",5));

	}			

	public void onLog(LoggableEvent event) {
		if (isStopped) return;
		
		try {
			meter.hit();
			// If the queue stays full for one second, offer returns false and the event is
			// dropped, after it has already been counted.
			queue.offer(event,1,TimeUnit.SECONDS);
		} catch(InterruptedException e) {
			logger.error("Wait too long to log to db:"+e);
			return;
		}
	}

    public void start() {
		isStopped=false;
		thgroup = new ThreadGroup("SessionLogListener");
		String dbsql;
		// The Oracle form fills id from a sequence and the MySQL form leaves id out; any other
		// type aborts start before a thread is created.
		switch(LogEngine.getInstance().getDBType()) {
			case LogEngine.DB_ORACLE: dbsql="insert into u_sess(id, user_id, c_mbr_id,timein,timeout,duration,sess) values(seq_u_clk.nextval, ?,?,?,?,?,?)";break;
			case LogEngine.DB_MYSQL: dbsql="insert into u_sess(user_id, c_mbr_id,timein,timeout,duration,sess) values(?,?,?,?,?,?)";break;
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
							    // seconds when the queue is empty.
							    event = queue.poll(5,TimeUnit.SECONDS);
							    
							    writeLog(event, pstmt);
							} catch(InterruptedException e) {
								continue;
							} catch (java.sql.SQLException ex) {
								// On a database error the connection is replaced; if reopening
								// fails, the next write fails again and triggers another reopen
								// attempt.
								logger.error("Fail to write log to db:"+ex);
								try { pstmt.close(); } catch (Throwable t) {}
								try { conn.close(); } catch (Throwable t) {}
								try {
									conn=LogEngine.getInstance().getConnection();
									pstmt=conn.prepareStatement(dbsql);
								} catch (Throwable t) {
									logger.error("Fail to reopen session log connection:"+t);
								}
							}
						}
					} catch (Throwable t) {
						logger.error("Fail to start session listener thread",t);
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
    public void stop(){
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
		logger.info("Stopped");
    }	
}
