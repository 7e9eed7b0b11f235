package com.cyrelix.nea.core.log;

import com.cyrelix.nea.core.event.LoggableEvent;

/**
 * LogListener interface. Different type of LogListener can be configured to listen 
 * on different type of LogEvent(onLog method)
 */
public interface LogListener{
    public void onLog(LoggableEvent event);
    /**
     * Key under which LogEngine registers this listener; must equal the type of the events it
     * handles.
     */
    public int getLogEventType();	
	public String getStatistics();
    /**
     * Lifecycle order expected: init, start, stop, destroy.
     */
    public void init();
    public void stop();
    public void start();
	public void destroy();
}
