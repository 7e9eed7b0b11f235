/*
 * Runs one named replication job under a Redis lock: if an optional condition query allows it,
 * each configured table is copied from the thread's source schema into every sink schema, with
 * optional SQL run before and after each table. Each table-and-sink pair becomes tool options
 * handed to execute, which builds source and sink connection managers and sums the row counts of
 * parallel ReplicaTask jobs. Once every table succeeds, one message per sink schema is sent.
 * process sets the fields conf, engine and beginTime that every other method reads, so it must run
 * first and an instance should serve one job at a time.
 */
package cn.lannolin.replicadb;

import cn.lannolin.messaging.builder.MessagingWrapperBuilder;
import cn.lannolin.messaging.client.MessagingTemplate;
import cn.lannolin.messaging.pojo.MessagingResult;
import cn.lannolin.messaging.support.MessagingWrapper;
import cn.lannolin.messaging.utils.JsonUtil;
import cn.lannolin.replicadb.cli.ToolOptions;
import cn.lannolin.replicadb.manager.ConnManager;
import cn.lannolin.replicadb.manager.DataSourceType;
import cn.lannolin.replicadb.manager.ManagerFactory;

import com.cyrelix.config.Resources;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.util.RedisLock;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicaTable {

    private static final Logger log = LoggerFactory.getLogger(ReplicaTable.class);

    /**
     * Passed as the lock expiry: 1000 * 60 * 5 = 300000 ms, five minutes.
     */
    private static final long EXPIRE_TIME = 1000 * 60 * 5L; // 过期时间
    /**
     * One second, passed as the wait bound when acquiring the lock.
     */
    private static final long TIMEOUT = 1000L; // 获取锁的过期时间

    private RSyncConf conf;
    private QueryEngine engine;
    /**
     * Start of process, reported as synctime in every message; execute declares its own local of
     * the same name.
     */
    private long beginTime;

    /**
     * Returns code 0 both when replication ran and when the lock was busy, and -1 with the message
     * of any Throwable; the count is 0 whenever the condition query blocked the work.
     */
    public CmdResult process(RSyncConf conf) {
        CmdResult result = null;
        engine = QueryEngine.getInstance();
        this.beginTime = System.currentTimeMillis();
        this.conf = conf;

        String localThreadSchema = Database.getInstance().getLocalThreadSchema();
        boolean localSchemaChanged = false;
        // The thread schema is switched only when a source schema is given and differs, and the
        // finally block restores it, so callers see their own schema again.
        if (conf.getSourceSchema() != null && !conf.getSourceSchema().equalsIgnoreCase(localThreadSchema)) {
            Database.getInstance().setLocalThreadSchema(conf.getSourceSchema());
            localSchemaChanged = true;
        }

        // One lock per job name, so two runs of the same job cannot overlap while different jobs
        // can.
        String lockKey = "portal:replicatable:lock$" + conf.getName();
        RedisLock redisLock = new RedisLock();
        String token = null;
        long count = 0;
        try {
            token = redisLock.lock(lockKey, EXPIRE_TIME, TIMEOUT);
            // A null token means the lock was not obtained in time; that case is reported as
            // success with the lock_failed message, not as an error.
            if (token != null) {
                // 做同步任务....
                if (shouldProceed()) {
                    count = handleTables();
                }
                result = new CmdResult(0, MessagesHolder._x("done_replicate_table") + " " + count, new JSONObject().put("count", count));
            } else {
                result = new CmdResult(0, MessagesHolder._x("lock_failed"), new JSONObject().put("count", count));
            }
        } catch (Throwable tx) {
            log.error("Fail to process rsync {}", conf.getName(), tx);
            result = new CmdResult(-1, MessagesHolder._x("error_replicate_table") + ":" + tx.getMessage(), null);
        } finally {
            // Unlock only with the token from a successful lock.
            if (token != null) {
                redisLock.unlock(lockKey, token);
            }
            if (localSchemaChanged) {
                Database.getInstance().setLocalThreadSchema(localThreadSchema);
            }
        }
        return result;
    }

    /**
     * Runs the condition SQL as an integer query and proceeds only when it returns more than zero,
     * for example 0 rows gives false; with no condition SQL it always proceeds.
     */
    private boolean shouldProceed() throws SQLException {
        // check condition sql
        if (Validator.isNotNull(conf.getConditionSQL())) {
            try (Connection conn = engine.getConnection()) {
                int cnt = engine.doQueryInt(conf.getConditionSQL(), new Object[]{}, conn);
                return cnt > 0;
            }
        }
        return true;
    }

    /**
     * Turns the plain table-name list into upper-cased RSyncTable entries with the sync-state flag
     * set; a null or empty list gives an empty result, so nothing is replicated.
     */
    private List<RSyncTable> convertTableList() {
        if (conf.getTableList() != null && conf.getTableList().size() != 0) {
            List<RSyncTable> collect = conf.getTableList().stream().map(tableName -> {
                RSyncTable rt = new RSyncTable();
                rt.setTable(tableName.toUpperCase());
                rt.setSyncStateColumn(true);
                return rt;
            }).collect(Collectors.toList());
            return collect;
        }

        return new ArrayList<>();
    }

    /**
     * Returns the rows copied, summed over all tables and sinks, and sends the sink messages only
     * after the loop finishes without error.
     */
    private long handleTables() {
        List<RSyncTable> tables = conf.getTables();
        // Only a null table definition falls back to the name list; an empty definition list is
        // used as it is.
        if (tables == null) { // no definitions
            // check table list
            tables = convertTableList();
        }
        // sink schema
        String localThreadSchema = Database.getInstance().getLocalThreadSchema();
        // A missing sink schema aborts before any table or pre-update SQL is touched.
        String sinkSchema = conf.getSinkSchema();
        if (Validator.isNull(sinkSchema)) {
            throw new NDSRuntimeException("Not found sinkSchema in rsync config");
        }

        List<String> sinkList = null;
        // "*" expands to every known schema key except the source, for example keys A, B, C with
        // source B give A and C; an explicit list is split on commas without trimming, and the
        // source is dropped from it too.
        if (sinkSchema.trim().equals("*")) { // all schemas
            JSONArray schemas = Database.getInstance().getSchemas();
            sinkList = IntStream.range(0, schemas.length())
                    .mapToObj(i -> schemas.getJSONObject(i).optString("key"))
                    .filter(s -> !localThreadSchema.equalsIgnoreCase(s))
                    .collect(Collectors.toList());
        } else {
            sinkList = Arrays.stream(sinkSchema.split(","))
                    .filter(s -> !localThreadSchema.equalsIgnoreCase(s))
                    .collect(Collectors.toList());
        }

        long count = 0;
        // The first failing table stops the loop and is rethrown with its name; tables already
        // replicated stay replicated and no messages are sent.
        for (RSyncTable rt : tables) {
            try {
                String sql = rt.getPreUpdateSQL();

                if (sql != null) {
                    // Pre-update SQL runs once per table, before copying to any sink.
                    engine.executeUpdate(sql);
                }

                for (String sink : sinkList) {
                    ReplicaRequest request = ReplicaRequest.builder()
                            .isSyncStateColumn(false)
                            .tableName(rt.getTable())
                            .sourceSchema(localThreadSchema)
                            .sourceWhere(rt.getWhereSQL())
                            .sinkSchema(sink)
                            .columns(rt.getColumns())
                            .excludes(rt.getExcludes())
                            .build();

                    ToolOptions options = request.toOptions();
                    count +=  execute(options);
                }

                // Post-update SQL runs only after the table has reached every sink.
                sql = rt.getPostUpdateSQL();
                if (sql != null) {
                    engine.executeUpdate(sql);
                }
            } catch (Throwable tx) {
                log.error("Fail to handle table {}", rt.getTable(), tx);
                throw new NDSRuntimeException(rt.getTable() + " sync failed:" + tx.getMessage());
            }
        }

        // send messages
        sendMessages(sinkList);
        return count;
    }

    /**
     * Sends one message per sink; "$schema" in the configured message type is replaced by the sink
     * name, so "sync.$schema" for sink S1 becomes "sync.S1".
     */
    private void sendMessages(List<String> sinkList) {
        MessagingTemplate messagingTemplate = Resources.getBean(MessagingTemplate.class);
        sinkList.forEach(sink -> {
            String messageType = StringUtils.replace(conf.getPostMessageType(), "$schema", sink);
            JSONObject msg = new JSONObject()
                    .put("type", messageType)
                    .put("name", conf.getName())
                    .put("schema", sink)
                    .put("synctime", QueryUtils.dateTimeSecondDashFormatter.get().format(new Date(beginTime)));
            MessagingWrapper messagingWrapper = MessagingWrapperBuilder.of()
                    .messagingType(messageType)
                    .body(msg.toString())
                    .build();
            // The send result is only logged and does not change the returned count.
            MessagingResult messagingResult = messagingTemplate.convertAndSend(messagingWrapper);

            log.debug("Send message result: " + JsonUtil.writeValueAsString(messagingResult));
        });
    }

    /**
     * Copies one table into one sink schema and returns the summed row count of its replica tasks.
     */
    private int execute(ToolOptions options) {
        // Source and Sink connection managers
		ConnManager sourceDs = null;
        ConnManager sinkDs = null;
        ExecutorService preSinkTasksExecutor = null;
        ExecutorService replicaTasksService = null;

        long beginTime = System.currentTimeMillis();
        AtomicInteger count = new AtomicInteger(0);
        try {
			// DataSources Generation
			ManagerFactory managerF = new ManagerFactory();
			// Both managers come from the same options and differ only by their data source type.
			sourceDs = managerF.accept(options, DataSourceType.SOURCE);
			sinkDs = managerF.accept(options, DataSourceType.SINK);

            // Pool threads to be used for the PreSinkTasks
            preSinkTasksExecutor = Executors.newSingleThreadExecutor();

            // Source Pre Jobs
            sourceDs.preSourceTasks();

			// Sink Pre Jobs
            Future<Integer> preSinkTasksFuture = sinkDs.preSinkTasks(preSinkTasksExecutor);
            // Pre-sink work gets at most 500 ms up front; on timeout the replica tasks start while
            // it keeps running, and it is awaited in full before the post tasks.
            if (preSinkTasksFuture != null) {
                // Not for ever
                try {
                    preSinkTasksFuture.get(500, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignore) {
                    // Time out will wait until completed later
                }
            }

            List<ReplicaTask> replicaTasks = new ArrayList<>();
            // One task per job, each told its index, with a pool of the same size so all run at
            // once.
            for (int i = 0; i < options.getJobs(); i++) {
                ReplicaTask replicaTask = new ReplicaTask(i, options);
                replicaTasks.add(replicaTask);
            }

            // Pool threads to be used for the ReplicaTasks
            replicaTasksService = Executors.newFixedThreadPool(options.getJobs());
            // invokeAll blocks until every task ends; a task's exception surfaces from future.get
            // as an ExecutionException and reaches the catch below.
            List<Future<Integer>> futures = replicaTasksService.invokeAll(replicaTasks);

            for (Future<Integer> future : futures) {
                count.addAndGet(future.get());
            }

            if (preSinkTasksFuture != null) {
                log.info("Waiting for the asynchronous task to be completed...");
                preSinkTasksFuture.get();
            }

            // Source Post Jobs
            sourceDs.postSourceTasks();

            // Sink Post Jobs
            sinkDs.postSinkTasks();

            preSinkTasksExecutor.shutdown();
            replicaTasksService.shutdown();

            // Whole seconds by integer division, for example 2500 ms logs as 2.
            long duration = (System.currentTimeMillis() - beginTime) / 1000;
            log.debug("Done replicate table {} with {} records in {} seconds", options.getSourceTable(), count.get(), duration);
            return count.get();
        } catch (Exception e) {
            // Any exception becomes an NDSRuntimeException, which handleTables then wraps with the
            // table name.
            throw new NDSRuntimeException(e.getMessage(), e);
        } finally {
            try {
                if (null != sinkDs) {
                    // Cleanup runs on success and failure alike; its own errors are only logged,
                    // so the replication exception is the one the caller sees.
                    sinkDs.cleanUp();
                    sinkDs.close();
                }

                if (null != sourceDs)
                    sourceDs.close();

                if (preSinkTasksExecutor != null) preSinkTasksExecutor.shutdownNow();
                if (replicaTasksService != null) replicaTasksService.shutdownNow();
            } catch (Exception e) {
                log.error("error", e);
            }
        }
    }

}
