/*
 * Metric names shared with ConfigDbModule, which creates a timer, two meters and a pool-size gauge
 * under them.
 */
package com.lorrevel.configdb;

public class MetricsConstants {
    public static final String CONFIGDB_QUERY_RATE = "configdb_query_rate";
    public static final String CONFIGDB_QUERY_ERROR_RATE = "configdb_query_error_rate";
    public static final String CONFIGDB_QUERY_EXECUTION_TIME = "configdb_query_execution_time";
    public static final String CONFIGDB_POOL_SIZE = "configdb_pool_size";
}
