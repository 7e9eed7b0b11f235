package cn.lannolin.replicadb.cli;

/**
 * How the rows of a replication reach the sink table.
 */
public enum ReplicationMode {
    /**
     * The sink table is emptied first (unless sinkDisableTruncate), then the selected source rows
     * are inserted into it.
     */
    COMPLETE("complete"),
    /**
     * The selected source rows are inserted into the staging table, then merged into the sink
     * table by its primary key: existing rows are updated, new rows inserted.
     */
    INCREMENTAL("incremental");

    private final String modeText;

    /**
     * isIncremental compares this text ignoring case. Any mode text other than incremental gets
     * the complete behaviour.
     */
    ReplicationMode(String modeText) {
        this.modeText = modeText;
    }

    /**
     * The text ToolOptions.mode holds, e.g. "incremental".
     */
    public String getModeText() {
        return modeText;
    }
}
