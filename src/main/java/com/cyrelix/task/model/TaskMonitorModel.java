package com.cyrelix.task.model;

import java.io.Serializable;

/**
 * What a server process is run for: the task, the user and the client it runs as.
 */
public class TaskMonitorModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long taskId;

    private long userId;

    private long adClientId;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getAdClientId() {
        return adClientId;
    }

    public void setAdClientId(long adClientId) {
        this.adClientId = adClientId;
    }
}
