// Stand-in for the maker's PostgreSQL flock library (com.evs.postgres), which cannot be had:
// a change of the flock's topology, as the host reports it: each role's "host:port".
package com.evs.postgres.bean.flock;

import java.util.Map;

public class PgFlockTopologyEvent {
    private final Map<String, String> flockConfig;

    public PgFlockTopologyEvent(Map<String, String> flockConfig) {
        this.flockConfig = flockConfig;
    }

    public Map<String, String> getFlockConfig() {
        return flockConfig;
    }
}
