/*
 * Replicates tables for one schema in the background, following the JSON list stored under the
 * "rsync_conf" setting. Each entry is handed to a fresh ReplicaTable, and the record counts of
 * successful runs are summed and logged with the elapsed time. The schema, thread name and current
 * entry name are put in the logging MDC.
 */
package com.cyrelix.embed.service;

import cn.lannolin.replicadb.RSyncConf;
import cn.lannolin.replicadb.ReplicaTable;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.util.Validator;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class ReplicateTableService {
    private static final Logger log = LoggerFactory.getLogger(ReplicateTableService.class);

    @Async("leapAsyncExecutor")
    public void syncSchemaTables(String schema){
        Database.getInstance().setLocalThreadSchema(schema);
        MDC.put("ds", schema);
        MDC.put("tn", Thread.currentThread().getName());
        // An AtomicLong is used because the forEach lambda cannot reassign a captured local
        // variable.
        AtomicLong cnt = new AtomicLong(0);
        try {
            String rsyncConf = AdSqlUtils.getValue("rsync_conf");
            if (Validator.isNotNull(rsyncConf)) {
                StopWatch watch = new StopWatch();
                watch.start();
                List<RSyncConf> confList = JsonUtil.readValueToList(rsyncConf, RSyncConf.class);
                confList.stream().forEach(conf -> {
                    // Catching Throwable per entry lets the remaining entries run after one fails.
                    // For example, counts of 3 and 5 with a third entry failing give a logged
                    // total of 8.
                    try {
                        MDC.put("user", conf.getName());
                        ReplicaTable replicaTable = new ReplicaTable();
                        CmdResult ret = replicaTable.process(conf);
                        // Only a zero code contributes, and its object must be a JSONObject
                        // holding a "count" number.
                        if (ret.getCode()==0) {
                            cnt.addAndGet(((JSONObject)ret.getObject()).getLong("count"));
                        }
                    } catch (Throwable tx){
                        log.error("Fail to sync tables according to {}", conf.getName(), tx);
                    }
                });
                watch.stop();
                if (cnt.get()>0) {
                    log.debug("Sync tables for schema {} takes {} seconds, records migrated: {}",
                            schema, watch.getTotalTimeSeconds(), cnt.get());
                }
            }
        } finally {
            // Pool threads are reused, so these keys are removed even when reading or parsing the
            // configuration throws.
            MDC.remove("user");
            MDC.remove("tn");
            MDC.remove("ds");
        }
    }
}
