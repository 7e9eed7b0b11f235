/*
 * Base for event commands: subclasses implement execute to turn a DefaultWebEvent into a
 * ValueHolder, and each instance forwards its state machine to its own DefaultWebEventHelper.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Command {

  protected Logger logger = LoggerFactory.getLogger(getClass().getName());

  /**
   * Each Command creates its own helper, so setStateMachine affects only this instance.
   */
  protected DefaultWebEventHelper helper = new DefaultWebEventHelper();

  public void setStateMachine(StateMachine machine) {
    helper.setStateMachine(machine);
  }

  public boolean internalTransaction(DefaultWebEvent event) {
    return false;
  }

  public abstract ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException;
}
