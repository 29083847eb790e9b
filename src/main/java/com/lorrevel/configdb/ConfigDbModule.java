/*
 * Owns a c3p0 connection pool built from the configuration and registers query and pool-size
 * metrics on the supplied registry. It exposes the pool, the registry, a UUIDGenerator and its own
 * graph to Dagger. The JDBC URL can be switched later, either directly or from a topology event,
 * and releaseResources closes the pool.
 */
package com.lorrevel.configdb;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.lorrevel.configdb.model.UUIDGenerator;
import com.lorrevel.configdb.repository.DatabaseRepositoryModule;
import com.lorrevel.configdb.resource.ConfigDbApplication;
import com.evs.postgres.bean.flock.PgFlockTopologyEvent;
import com.evs.postgres.util.PgUrlUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.sql.SQLException;

import javax.inject.Singleton;
import javax.sql.DataSource;

@Module(library = true,
        injects = {ConfigDbApplication.class, DatabaseRepositoryModule.class}

)
public class ConfigDbModule {
    // The pool object exists from field initialisation onward, and releaseResources is where it is
    // closed.
    private ComboPooledDataSource cpds = new ComboPooledDataSource();
    private MetricRegistry metricRegistry;
    private ObjectGraph m_global_deps;
    private ConfigDbConfiguration m_config;

    public ConfigDbModule(ConfigDbConfiguration config, MetricRegistry metricRegistry) {
        try {
            m_config = config;
            this.metricRegistry = metricRegistry;
            cpds.setDriverClass(m_config.getDatabaseDriverClass());
            cpds.setJdbcUrl(m_config.getDatabaseUrl());
            cpds.setUser(m_config.getDatabaseUsername());
            cpds.setPassword(m_config.getDatabasePassword());
            // Each connection is tested when it is handed out, and at most 20 are open at once.
            cpds.setTestConnectionOnCheckout(true);
            cpds.setMaxPoolSize(20);

            // Register metrics
            metricRegistry.timer(MetricsConstants.CONFIGDB_QUERY_EXECUTION_TIME);
            metricRegistry.meter(MetricsConstants.CONFIGDB_QUERY_ERROR_RATE);
            metricRegistry.meter(MetricsConstants.CONFIGDB_QUERY_RATE);
            // Timer and meter return an existing metric of the same name, but register rejects a
            // name that is already present. A second module on the same registry therefore throws
            // here, and the constructor rethrows that as a RuntimeException.
            metricRegistry.register(MetricsConstants.CONFIGDB_POOL_SIZE, new Gauge<Integer>() {
                @Override
                public Integer getValue() {
                    try {
                        return cpds.getNumConnections();
                    } catch (SQLException e) {
                        // A failed count reads as zero instead of breaking metric reporting.
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
            // Checked exceptions, such as a rejected driver class, surface here as unchecked ones.
            throw new RuntimeException(e);
        }

    }


    public void updateDbUrl(String url) {
        cpds.setJdbcUrl(url);
    }

    @Provides
    public ObjectGraph getGlobalDeps() {
        return m_global_deps;
    }

    public void setGlobalDeps(ObjectGraph global_deps) {
        this.m_global_deps = global_deps;
    }

    @Provides
    public DataSource providesDataSource() {
        return cpds;
    }

    @Provides
    @Singleton
    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }


    @Provides
    @Singleton
    public UUIDGenerator providesVersionGenerator() {
        return new UUIDGenerator();
    }

    public void releaseResources() {
        if (cpds != null) {
            cpds.close();
        }
    }

    public void updateJdbcUrls(PgFlockTopologyEvent event) {
        // Points the pool at the "master" of the flock described by the event, keeping the
        // configured database name.
        cpds.setJdbcUrl(PgUrlUtil.getFlockJdbcUrl(event.getFlockConfig(), m_config.getDatabaseName(), "master", null));
    }
}
