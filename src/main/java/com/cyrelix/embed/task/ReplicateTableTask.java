package com.cyrelix.embed.task;

import com.cyrelix.embed.service.ReplicateTableService;
import com.cyrelix.task.annotation.Task;
import com.cyrelix.task.annotation.TaskComponent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The task server's start of {@link ReplicateTableService#syncSchemaTables(String)}: the ad_sql rsync_conf of a schema.
 */
@TaskComponent
public class ReplicateTableTask {

    @Autowired
    ReplicateTableService replicateTableService;

    /**
     * The schema request parameter is required; a call without it fails before the service runs.
     */
    @Task(value = "/table/sync", name = "表同步")
    public void execute(@RequestParam String schema) {
        replicateTableService.syncSchemaTables(schema);
    }
}
