package cn.lannolin.replicadb.manager;

import cn.lannolin.replicadb.cli.ReplicationMode;
import cn.lannolin.replicadb.cli.ToolOptions;

import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection manager over the portal's Oracle schemas (plain JDBC on the data source of the schema
 * key).
 * <p>
 * Incremental mode: the ReplicaTask jobs insert the selected rows into the staging table, which is
 * emptied before (and created first when checkStagingTable is set and it is missing); the sink
 * post task merges it into the sink table by the sink table's primary key, and cleanUp empties it
 * again. Complete mode: the sink table is emptied before (unless sinkDisableTruncate) and the jobs
 * insert into it directly.
 */
public class OracleManager extends ConnManager {
    private static final Logger log = LoggerFactory.getLogger(OracleManager.class);

    public OracleManager(ToolOptions options, DataSourceType dsType) {
        super(options, dsType);
    }

    /**
     * True when the options ask for {@link ReplicationMode#INCREMENTAL}.
     */
    public static boolean isIncremental(ToolOptions options) {
        return ReplicationMode.INCREMENTAL.getModeText().equalsIgnoreCase(options.getMode());
    }

    /**
     * "SCHEMA.TABLE" of the staging table: sinkStagingTable in the schema named by the key
     * sinkStagingSchema, or in the sink table's schema when no staging schema is given.
     */
    public static String stagingTable(ToolOptions options) {
        String schema;
        if (Validator.isNotNull(options.getSinkStagingSchema())) {
            // The staging schema is a portal schema key, resolved to its database name. The key
            // itself is used when no name is registered.
            schema = Database.getInstance().getSchemaInfo(options.getSinkStagingSchema()).optString("name");
            if (Validator.isNull(schema)) {
                schema = options.getSinkStagingSchema();
            }
            // A name like "NAME@link" keeps only the part before '@'. A leading '@' (index 0) is
            // left as is.
            int index = schema.indexOf('@');
            if (index > 0) {
                schema = schema.substring(0, index);
            }
        } else {
            schema = schemaOf(options.getSinkTable());
        }
        String table = options.getSinkStagingTable().toUpperCase();
        // With no staging schema and no dot in sinkTable, the staging table stays unqualified and
        // resolves in the connection's default schema.
        return schema == null ? table : schema.toUpperCase() + "." + table;
    }

    /**
     * The table the ReplicaTask jobs insert into: the staging table in incremental mode, else the
     * sink table.
     */
    public static String sinkTargetTable(ToolOptions options) {
        return isIncremental(options) ? stagingTable(options) : options.getSinkTable();
    }

    @Override
    public void preSourceTasks() throws Exception {
        if (Validator.isNotNull(options.getPreUpdateSQL())) {
            int cnt = update(options.getPreUpdateSQL());
            log.debug("Source pre update of {}: {} rows", options.getSourceTable(), cnt);
        }
    }

    /**
     * Prepares the sink before the copy and returns null: the jobs write into the table prepared
     * here, so the work is done on the calling thread.
     */
    @Override
    public Future<Integer> preSinkTasks(ExecutorService executor) throws Exception {
        if (isIncremental(options)) {
            String staging = stagingTable(options);
            if (options.isCheckStagingTable() && !exists(staging)) {
                // WHERE 1=0 copies only the column definitions of sinkColumns, no rows.
                update("CREATE TABLE " + staging + " AS SELECT " + options.getSinkColumns() + " FROM "
                        + options.getSinkTable() + " WHERE 1=0");
                log.info("Created staging table {}", staging);
            }
            // Emptied on every run so that only this run's rows get merged.
            update("TRUNCATE TABLE " + staging);
        } else if (!options.isSinkDisableTruncate()) {
            // update commits at once, so these rows are gone before any row is copied.
            int cnt = update("DELETE FROM " + options.getSinkTable());
            log.debug("Deleted {} rows of sink table {}", cnt, options.getSinkTable());
        }
        return null;
    }

    @Override
    public void postSourceTasks() throws Exception {
        if (Validator.isNotNull(options.getPostUpdateSQL())) {
            int cnt = update(options.getPostUpdateSQL());
            log.debug("Source post update of {}: {} rows", options.getSourceTable(), cnt);
        }
    }

    /**
     * Incremental mode: merges the staging rows into the sink table.
     */
    @Override
    public void postSinkTasks() throws Exception {
        if (!isIncremental(options)) {
            return;
        }
        String sink = options.getSinkTable();
        List<String> columns = Arrays.stream(options.getSinkColumns().split(","))
                .map(c -> c.trim().toUpperCase()).filter(c -> !c.isEmpty()).collect(Collectors.toList());
        List<String> keys = primaryKeys(sink);
        if (keys.isEmpty()) {
            // Without a primary key, falls back to an ID column, but only when ID is among
            // sinkColumns.
            if (!columns.contains("ID")) {
                throw new IllegalStateException("No primary key found for merging into " + sink);
            }
            keys.add("ID");
        }
        // e.g. keys [ID] and columns [ID,NAME] give MERGE INTO S.T t USING S.STG s ON (t.ID=s.ID)
        // WHEN MATCHED THEN UPDATE SET t.NAME=s.NAME WHEN NOT MATCHED THEN INSERT (ID,NAME) VALUES
        // (s.ID,s.NAME).
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(sink).append(" t USING ")
                .append(stagingTable(options)).append(" s ON (")
                .append(keys.stream().map(k -> "t." + k + "=s." + k).collect(Collectors.joining(" AND ")))
                .append(")");
        // Key columns are left out of UPDATE SET, since Oracle cannot update columns referenced in
        // the ON clause. With only key columns, the MATCHED branch is dropped.
        String set = columns.stream().filter(c -> !keys.contains(c)).map(c -> "t." + c + "=s." + c)
                .collect(Collectors.joining(","));
        if (!set.isEmpty()) {
            sql.append(" WHEN MATCHED THEN UPDATE SET ").append(set);
        }
        sql.append(" WHEN NOT MATCHED THEN INSERT (").append(String.join(",", columns)).append(") VALUES (")
                .append(columns.stream().map(c -> "s." + c).collect(Collectors.joining(","))).append(")");
        int cnt = update(sql.toString());
        log.debug("Merged {} rows into {}", cnt, sink);
    }

    /**
     * Incremental mode: empties the staging table, which stays for the next run.
     */
    @Override
    public void cleanUp() throws Exception {
        // Only the sink side's manager truncates, so the staging table is emptied once per run.
        if (dsType == DataSourceType.SINK && isIncremental(options)) {
            update("TRUNCATE TABLE " + stagingTable(options));
        }
    }

    private int update(String sql) throws SQLException {
        Connection conn = getConnection();
        try (Statement stmt = conn.createStatement()) {
            int cnt = stmt.executeUpdate(sql);
            // Each statement is committed at once when autocommit is off; Oracle DDL commits
            // implicitly anyway.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            return cnt;
        }
    }

    private boolean exists(String table) throws SQLException {
        DatabaseMetaData md = getConnection().getMetaData();
        // Names are upper-cased because Oracle stores unquoted identifiers in upper case.
        try (ResultSet rs = md.getTables(null, schemaOf(table), nameOf(table), null)) {
            return rs.next();
        }
    }

    private List<String> primaryKeys(String table) throws SQLException {
        List<String> keys = new ArrayList<>();
        DatabaseMetaData md = getConnection().getMetaData();
        String schema = schemaOf(table);
        // An unqualified table is looked up in the connection's current schema.
        try (ResultSet rs = md.getPrimaryKeys(null, schema == null ? getConnection().getSchema() : schema,
                nameOf(table))) {
            while (rs.next()) {
                // Upper-cased to compare with the upper-cased sinkColumns.
                keys.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
        }
        return keys;
    }

    private static String schemaOf(String table) {
        int index = table.indexOf('.');
        // Only index > 0 counts, so no dot or a leading dot means no schema; e.g. "a.b" gives "A".
        return index > 0 ? table.substring(0, index).toUpperCase() : null;
    }

    private static String nameOf(String table) {
        // Without a dot, indexOf returns -1, so the whole name is returned.
        return table.substring(table.indexOf('.') + 1).toUpperCase();
    }
}
