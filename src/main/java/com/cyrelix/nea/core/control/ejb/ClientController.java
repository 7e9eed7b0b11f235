/*
 * Declares the client side of event handling: handleEvent answers a DefaultWebEvent with a
 * ValueHolder, and remove takes no arguments and returns nothing.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;

public interface ClientController {
  ValueHolder handleEvent(DefaultWebEvent event) throws NDSException, RemoteException;

  void remove();
}
