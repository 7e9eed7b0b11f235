/*
 * Tells the connection factory which side of a copy a manager serves.
 */
package cn.lannolin.replicadb.manager;

public enum DataSourceType {
    SOURCE,
    SINK
}
