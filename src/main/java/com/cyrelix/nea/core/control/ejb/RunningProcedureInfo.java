/*
 * Package-private record of the procedure running, who started it, and when.
 */
package com.cyrelix.nea.core.control.ejb;

import java.util.Date;

class RunningProcedureInfo {
  String procedureName;
  String commander;
  Date startTime;

  @Override
  public String toString() {
    return procedureName + " by " + commander + " at " + startTime;
  }
}
