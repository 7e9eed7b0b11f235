/*
 * A callback that applies an update from a value holder to a session, reporting failure through
 * NDSEventException.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.control.event.NDSEventException;
import com.cyrelix.nea.core.control.util.ValueHolder;

import javax.servlet.http.HttpSession;

public interface ModelUpdateListener {
	void performUpdate(ValueHolder vholder, HttpSession sess) throws NDSEventException;
}
