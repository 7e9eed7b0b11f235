package com.cyrelix.task.constant;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TaskConstant {

    /**
     * Not meant to be created. The set is concurrent because registration adds to it while request
     * threads read it.
     */
    private TaskConstant() {
    }

    /**
     * Class names of the {@link com.cyrelix.task.annotation.TaskComponent} beans whose tasks are
     * registered; requests to them need the task server's access token.
     */
    public static final Set<String> TASK_BEANS = ConcurrentHashMap.newKeySet();
}
