/*
 * Refreshes tag items for one schema in the background by sending a SaveItemsByTrigger command
 * through LeapService. The schema is bound to the worker thread for the call and released
 * afterwards. Nothing is sent when TagManager reports tagging as disabled.
 */
package com.cyrelix.embed.service;

import cn.lannolin.leap.tag.TagManager;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.schema.Database;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class AdTagService {
    private static final Logger log = LoggerFactory.getLogger(AdTagService.class);

    @Autowired
    private LeapService leapService;

    /**
     * Runs on the "leapAsyncExecutor" pool when invoked through the Spring proxy, so the caller
     * gets neither a result nor an exception back.
     */
    @Async("leapAsyncExecutor")
    public void updateItems(String schema, String triggerType) {
        try {
            Database.getInstance().setLocalThreadSchema(schema);
            if (!TagManager.getInstance().isEnabled()) {
                log.debug("AD_TAG table not found in schema {}", schema);
                return;
            }

            StopWatch watch = new StopWatch();
            watch.start();
            // The command runs under a token created for "root", and LeapService applies this
            // header map last, so it overrides any copied request header with the same name.
            String token = WebUtils.createToken("root");
            Map<String, String> header = WebUtils.prepareHttpHeader(schema, token);
            Map<String, Object> param = new HashMap<>();
            param.put("command", "MiscCmd");
            param.put("cmd", "cn.lannolin.leap.tag.cmd.SaveItemsByTrigger");
            param.put("nds.control.ejb.UserTransaction", "N");
            param.put("triggerType", triggerType);
            param.put("createLog", true);
            Map<String, Object> portalCmd = (Map<String, Object>) leapService.portalCmd(param, header);
            Map<String, Object> rmp = (Map<String, Object>) portalCmd.get("result");
            watch.stop();
            log.debug("Update tag items for schema {} of trigger type {} takes {} seconds, result: {}",
                    schema, triggerType, watch.getTotalTimeSeconds(), rmp);
        } finally {
            // Pool threads are reused, so the schema binding is cleared even when the portal call
            // throws.
            Database.getInstance().clearLocalThreadSchema();
        }
    }
}
