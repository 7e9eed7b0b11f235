/*
 * Builds the connection manager for one side of a copy.
 */
package cn.lannolin.replicadb.manager;

import cn.lannolin.replicadb.cli.ToolOptions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager Factory
 */
public class ManagerFactory {
    private static final Logger LOG = LogManager.getLogger(ManagerFactory.class.getName());

    public ConnManager accept(ToolOptions options, DataSourceType dsType) {
		// Every call returns a new OracleManager built from the same options and the given type,
		// whichever side is requested.
		return new OracleManager(options, dsType);
    }
}
