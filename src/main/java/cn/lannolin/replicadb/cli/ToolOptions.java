package cn.lannolin.replicadb.cli;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Options of one replication, from a source table to a sink table. Schemas are named by their
 * portal schema key (see com.cyrelix.nea.core.schema.Database); tables are "SCHEMA.TABLE".
 */
@Getter
@ToString
@Builder
public class ToolOptions {

    /**
     * {@link ReplicationMode#getModeText()}
     */
    private String mode;

    /**
     * Schema key of the source connection.
     */
    private String sourceSchemaKey;
    /**
     * "SCHEMA.TABLE" the rows are read from.
     */
    private String sourceTable;
    /**
     * Comma separated columns read from the source table, in the order of sinkColumns.
     */
    private String sourceColumns;
    /**
     * Row filter of the source, the text after WHERE; none when empty.
     */
    private String sourceWhere;
    /**
     * Statement run on the source before the copy (e.g. marks the rows to copy); none when empty.
     */
    private String preUpdateSQL;
    /**
     * Statement run on the source after the copy; none when empty.
     */
    private String postUpdateSQL;

    /**
     * Incremental mode: create the staging table (empty copy of the sink table's columns) when it
     * does not exist yet.
     */
    private boolean checkStagingTable;

    /**
     * Schema key of the sink connection.
     */
    private String sinkSchemaKey;
    /**
     * "SCHEMA.TABLE" the rows are written to.
     */
    private String sinkTable;
    /**
     * Comma separated columns written to the sink table.
     */
    private String sinkColumns;
    /**
     * Schema key of the schema holding the staging table; the sink table's schema when empty.
     */
    private String sinkStagingSchema;
    /**
     * Table name (without schema) of the staging table of incremental mode.
     */
    private String sinkStagingTable;
    /**
     * Complete mode: keep the rows of the sink table instead of deleting them before the copy.
     */
    private boolean sinkDisableTruncate;

    /**
     * Number of parallel ReplicaTask jobs: one, each run copies all selected rows in one task.
     */
    private final int jobs = 1;
}
