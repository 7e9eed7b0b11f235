package com.cyrelix.nea.core.control.event;

import java.io.Serializable;

/**
 * user defined event handler handles a NDS event.
 */
public interface NDSEvent extends Serializable {
	/**
	 * Name used to identify and dispatch this event.
	 */
	public String getEventName();
}
