package com.cyrelix.embed.task;

import com.cyrelix.embed.service.AdTagService;
import com.cyrelix.task.annotation.Task;
import com.cyrelix.task.annotation.TaskComponent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The task server's start of {@link AdTagService#updateItems(String, String)}: the tags of a trigger type in a schema.
 */
@TaskComponent
public class AdTagTask {

    @Autowired
    AdTagService adTagService;

    /**
     * Both request parameters are required; a call without one of them fails before the service
     * runs.
     */
    @Task(value = "/tag/update", name = "标签更新")
    public void execute(@RequestParam String schema, @RequestParam String triggerType) {
        adTagService.updateItems(schema, triggerType);
    }
}
