/*
 * Serializable default StateHandler for subclasses to override: init keeps the machine, doStart
 * and doEnd do nothing, and perform returns null.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.util.NDSException;

import java.io.Serializable;
import java.rmi.RemoteException;

public class StateHandlerSupport implements Serializable, StateHandler
{
	private static final long serialVersionUID = 5619489205723777350L;

	/**
	 * Null until init is called; subclasses read it from here.
	 */
	protected StateMachine machine = null;

	@Override
	public void init(StateMachine machine)
	{
		this.machine = machine;
	}

	@Override
	public void doStart()
	{
	}

	@Override
	public ValueHolder perform(DefaultWebEvent e) throws NDSException, RemoteException
	{
		return null;
	}

	@Override
	public void doEnd()
	{
	}
}
