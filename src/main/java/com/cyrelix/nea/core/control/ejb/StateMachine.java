package com.cyrelix.nea.core.control.ejb;

import java.io.Serializable;

/**
 * The state of one event being processed by the controller. ClientControllerWebImpl gives each
 * Command a new machine (Command.setStateMachine), which its helper keeps and hands on to the
 * StateHandlers and triggers that ask for it.
 */
public class StateMachine implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized machines readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 2395843095117604811L;
}
