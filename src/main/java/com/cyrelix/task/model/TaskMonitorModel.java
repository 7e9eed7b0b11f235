package com.cyrelix.task.model;

import java.io.Serializable;
import lombok.Data;

/**
 * What a server process is run for: the task, the user and the client it runs as.
 */
@Data
public class TaskMonitorModel implements Serializable {

    /**
     * A fixed version, so instances serialized before a field change can still be read.
     */
    private static final long serialVersionUID = 1L;

    private long taskId;

    private long userId;

    private long adClientId;
}
