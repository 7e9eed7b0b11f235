/*
 * Callback that runs a command, given by numeric id, on a connection the caller supplies.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.query.SPResult;

import java.sql.Connection;

public interface Trigger {
  public SPResult execute(int commandId, Connection conn);
}
