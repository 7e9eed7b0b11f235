/*
 * Marks an event as loggable and fixes its kind with one of five type codes.
 */
package com.cyrelix.nea.core.event;

public interface LoggableEvent {
	int TYPE_CLICK = 1;
	int TYPE_OBJECT = 2;
	int TYPE_QUERY = 3;
	int TYPE_SESSION = 4;
	int TYPE_SYSTEM = 5;

	int COUNT_TYPE = 5;

	int getType();
}
