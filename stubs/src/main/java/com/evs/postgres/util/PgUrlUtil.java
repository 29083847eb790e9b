// Stand-in for the maker's PostgreSQL flock library (com.evs.postgres), which cannot be had:
// the JDBC URL of the flock node that has the given role.
package com.evs.postgres.util;

import java.util.Map;

public final class PgUrlUtil {
    private PgUrlUtil() {
    }

    public static String getFlockJdbcUrl(Map<String, String> flockConfig, String dbName, String role, String params) {
        String hostPort = flockConfig.get(role);
        if (hostPort == null) {
            throw new IllegalArgumentException("No flock node has the role " + role);
        }
        return "jdbc:postgresql://" + hostPort + "/" + dbName + (params == null ? "" : "?" + params);
    }
}
