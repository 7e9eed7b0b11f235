package cn.lannolin.replicadb.manager;

import cn.lannolin.replicadb.cli.ToolOptions;

import com.cyrelix.nea.core.query.QueryEngine;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Connection manager of one side (source or sink) of a replication: the work done on that side
 * before and after the ReplicaTask jobs copy the rows. ReplicaTable calls the source tasks on the
 * SOURCE manager and the sink tasks on the SINK manager.
 */
public abstract class ConnManager {

    protected final ToolOptions options;
    protected final DataSourceType dsType;
    private Connection connection;

    protected ConnManager(ToolOptions options, DataSourceType dsType) {
        this.options = options;
        this.dsType = dsType;
    }

    /**
     * Connection of the schema of this side (sourceSchemaKey or sinkSchemaKey), opened on first
     * use and closed by {@link #close()}.
     */
    protected Connection getConnection() {
        // Opened lazily, one connection per manager; the side decides which schema key is used.
        if (connection == null) {
            String schemaKey = dsType == DataSourceType.SOURCE ? options.getSourceSchemaKey() : options.getSinkSchemaKey();
            connection = QueryEngine.getInstance().getConnection(schemaKey);
        }
        return connection;
    }

    public abstract void preSourceTasks() throws Exception;

    /**
     * @return the pending sink preparation, or null when it is done already
     */
    public abstract Future<Integer> preSinkTasks(ExecutorService executor) throws Exception;

    public abstract void postSourceTasks() throws Exception;

    public abstract void postSinkTasks() throws Exception;

    /**
     * Removes what the run left behind on this side; called after success and failure alike.
     */
    public abstract void cleanUp() throws Exception;

    /**
     * A second call does nothing, since connection is null after the first.
     */
    public void close() throws Exception {
        if (connection != null) {
            try {
                connection.close();
            } finally {
                // Cleared even when close throws, so the next getConnection opens a new
                // connection.
                connection = null;
            }
        }
    }
}
