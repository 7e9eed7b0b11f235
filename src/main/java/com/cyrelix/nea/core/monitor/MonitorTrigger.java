/*
 * Contract: handle one object action event, return an SPResult, may throw.
 */
package com.cyrelix.nea.core.monitor;

import com.cyrelix.nea.core.query.SPResult;

public interface MonitorTrigger {
	public SPResult onAction( ObjectActionEvent evt ) throws Exception;
}
