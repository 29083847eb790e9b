package com.lorrevel.cams;

/**
 * Names of the database metrics that CamsModule registers. Renaming one changes the key reported
 * through the registry.
 */
public class MetricsConstants {

    /**
     * how many queries have been made to the database
     */
    public static final String CAMSDB_QUERY_RATE = "camsdb_query_rate";
    /**
     * how many database errors have been seen
     */
    public static final String CAMSDB_QUERY_ERROR_RATE = "camsdb_query_error_rate";
    /**
     * the time that a query takes to execute
     */
    public static final String CAMSDB_QUERY_EXECUTION_TIME = "camsdb_query_execution_time";
    /**
     * how many connections the connection pool currently has
     */
    public static final String CAMSDB_POOL_SIZE = "camsdb_pool_size";
}
