/*
 * Copies one replication's rows with plain JDBC. call builds a SELECT from the source options and
 * a positional INSERT for the target table, then opens source and sink connections. It streams the
 * result, binding the i-th selected column to the i-th sink column. Rows are sent in batches of
 * BATCH_SIZE inside one sink transaction, committed at the end or rolled back on SQL failure. The
 * sink's auto-commit setting is restored afterwards.
 */
package cn.lannolin.replicadb;

import cn.lannolin.replicadb.cli.ToolOptions;
import cn.lannolin.replicadb.manager.OracleManager;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One replication job: reads the selected rows (sourceColumns of sourceTable where sourceWhere)
 * on the source schema and inserts them, in batches and one transaction, into the sink side's
 * target table (the staging table in incremental mode, else the sink table).
 */
public class ReplicaTask implements Callable<Integer> {
    private static final Logger log = LoggerFactory.getLogger(ReplicaTask.class);

    /**
     * Used both as the fetch size hint for reading and as the number of rows per executed insert
     * batch.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Only appears in the debug log.
     */
    private final int taskId;
    private final ToolOptions options;

    public ReplicaTask(int taskId, ToolOptions options) {
        this.taskId = taskId;
        this.options = options;
    }

    /**
     * @return the number of rows copied
     */
    @Override
    public Integer call() throws Exception {
        String select = "SELECT " + options.getSourceColumns() + " FROM " + options.getSourceTable();
        if (Validator.isNotNull(options.getSourceWhere())) {
            select += " WHERE " + options.getSourceWhere();
        }
        // Resolved once so the INSERT and the log name the same table.
        String target = OracleManager.sinkTargetTable(options);
        // The column count comes from sinkColumns alone, e.g. ID,NAME,QTY gives 3 and VALUES
        // (?,?,?); only that many source columns are copied.
        int columnCount = options.getSinkColumns().split(",").length;
        String insert = "INSERT INTO " + target + " (" + options.getSinkColumns() + ") VALUES ("
                + String.join(",", Collections.nCopies(columnCount, "?")) + ")";

        QueryEngine engine = QueryEngine.getInstance();
        int count = 0;
        try (Connection source = engine.getConnection(options.getSourceSchemaKey());
             Connection sink = engine.getConnection(options.getSinkSchemaKey())) {
            boolean autoCommit = sink.getAutoCommit();
            // Auto-commit is turned off so all batches form one transaction.
            sink.setAutoCommit(false);
            try (PreparedStatement query = source.prepareStatement(select);
                 PreparedStatement ins = sink.prepareStatement(insert)) {
                query.setFetchSize(BATCH_SIZE);
                try (ResultSet rs = query.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    // Sized one larger so indexes match JDBC's 1-based columns; slot 0 is unused.
                    int[] types = new int[columnCount + 1];
                    for (int i = 1; i <= columnCount; i++) {
                        // Source column types are read once and reused for every row, both to
                        // choose how to read values and as the SQL type of nulls.
                        types[i] = md.getColumnType(i);
                    }
                    while (rs.next()) {
                        for (int i = 1; i <= columnCount; i++) {
                            Object value = read(rs, i, types[i]);
                            // Nulls are bound with an explicit type taken from the source column.
                            if (value == null) {
                                ins.setNull(i, types[i]);
                            } else {
                                ins.setObject(i, value);
                            }
                        }
                        ins.addBatch();
                        // E.g. 2500 rows send batches after rows 1000 and 2000; the remaining 500
                        // are sent below.
                        if (++count % BATCH_SIZE == 0) {
                            ins.executeBatch();
                        }
                    }
                }
                // Skipped when count is a multiple of BATCH_SIZE, including zero rows, as nothing
                // is pending then.
                if (count % BATCH_SIZE != 0) {
                    ins.executeBatch();
                }
                // Committed once, after the last batch has been executed.
                sink.commit();
            } catch (SQLException e) {
                // Rolling back undoes batches already executed, so a failed task leaves no partial
                // copy in the target.
                sink.rollback();
                throw e;
            } finally {
                // Restores the sink's original auto-commit setting on success and failure alike,
                // before the connection is closed.
                sink.setAutoCommit(autoCommit);
            }
        }
        log.debug("Task {} copied {} rows from {} to {}", taskId, count, options.getSourceTable(), target);
        // The count includes every row added, all of which have been committed at this point.
        return count;
    }

    /**
     * Large objects are read as values, so they can be written on the other connection.
     */
    private Object read(ResultSet rs, int i, int type) throws SQLException {
        // DATE columns are read as Timestamp too, keeping any time of day instead of relying on
        // the driver's default mapping.
        switch (type) {
            case Types.CLOB:
            case Types.NCLOB:
                return rs.getString(i);
            case Types.BLOB:
                return rs.getBytes(i);
            case Types.DATE:
            case Types.TIMESTAMP:
                return rs.getTimestamp(i);
            default:
                return rs.getObject(i);
        }
    }
}
