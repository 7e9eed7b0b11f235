/*
 * Contract for a task started from a monitor model that returns a result holder and says whether
 * it handles its own transaction.
 */
package com.cyrelix.nea.core.process;

import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.task.model.TaskMonitorModel;

public interface ProcessCall {
    public ValueHolder  startProcess(TaskMonitorModel taskMonitorModel);

    public boolean internalTransaction();
}
