/*
 * Contract for a step of a StateMachine: init receives the machine, doStart and doEnd are
 * lifecycle hooks, and perform turns an event into a ValueHolder.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;

public interface StateHandler
{
	public void init(StateMachine machine);
	public void doStart();
	public ValueHolder perform(DefaultWebEvent e) throws NDSException, RemoteException;
	public void doEnd();
}
