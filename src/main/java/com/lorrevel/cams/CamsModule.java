/*
 * Turns database connection settings into a JPA EntityManagerFactory backed by Hibernate and a
 * c3p0 pool, and offers it, along with the JWT, messaging URL prefix, server settings supplier,
 * metric registry, an ObjectMapper and a thread count, as Dagger provider methods. The full
 * constructor stores the settings, builds the factory, pre-creates the query metrics and registers
 * a pool-size gauge; the second constructor takes a ready factory and does none of this.
 * updateJdbcUrls later repoints the URL and rebuilds the factory. The graph is created from this
 * module first and handed back through setGlobalDeps.
 */
package com.lorrevel.cams;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.rule.engine.NotificationSource;
import com.lorrevel.cams.rule.engine.RuleEngine;
import com.lorrevel.cams.rule.engine.SystemEventSource;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.lorrevel.cams.web.CamsApplication;
import com.lorrevel.cams.web.CommandBroadcaster;
import com.lorrevel.cams.web.NotificationsBroadcaster;
import com.evs.postgres.bean.flock.PgFlockTopologyEvent;
import com.evs.postgres.util.PgUrlUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PoolBackedDataSource;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import liquibase.exception.DatabaseException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

@Module(
        library = true,
        injects = {
                NotificationSource.class,
                NotificationsBroadcaster.class,
                SystemEventSource.class,
                CommandBroadcaster.class,
                CamsApplication.class,
                RuleEngine.class,
                DatabaseSessionModule.class,
                ObjectMapper.class})
public class CamsModule {
    // Reassigned on every initHibernate run; because its provider is not a singleton, each new
    // injection gets the current factory, while objects that already hold one keep the old one.
    private EntityManagerFactory entity_manager_factory;

    // Must run after ObjectGraph.create(this), since the graph needs this module first; until then
    // getGlobalDeps provides null.
    public ObjectGraph setGlobalDeps(ObjectGraph global_deps) {
        this.global_deps = global_deps;
        return global_deps;
    }

    private ObjectGraph global_deps; //the dependency graph, so we can expose it to downstream classes

    private String db_type;

    private String db_url;

    private String db_username;

    private String db_password;

    private String db_name;

    private final String jwt;

    private final String messaging_server_url_prefix;

    private final Supplier<EdgeVisServerSettings> edgeVisServerSettings;

    private MetricRegistry metric_registry;


    // Fields are assigned before initHibernate because it reads them. The gauge is created after
    // it so that the c3p0 pool built with the factory can be found in C3P0Registry. The timer and
    // meter calls get or create those named metrics, so they exist before any query records into
    // them.
    public CamsModule(String jwt, String messaging_server_url_prefix, String db_type, String db_url, String db_username, String db_password, String db_name, Supplier<EdgeVisServerSettings> edgeVisServerSettings, MetricRegistry metricRegistry) throws DatabaseException {
        this.jwt = jwt;
        this.messaging_server_url_prefix = messaging_server_url_prefix;
        this.db_type = db_type;
        this.db_url = db_url;
        this.db_username = db_username;
        this.db_password = db_password;
        this.db_name = db_name;
        this.edgeVisServerSettings = edgeVisServerSettings;
        this.metric_registry = metricRegistry;
        initHibernate();
        metricRegistry.timer(MetricsConstants.CAMSDB_QUERY_EXECUTION_TIME);
        metricRegistry.meter(MetricsConstants.CAMSDB_QUERY_ERROR_RATE);
        metricRegistry.meter(MetricsConstants.CAMSDB_QUERY_RATE);
        createPoolSizeGauge();
    }

    private void createPoolSizeGauge() {
        // only register the gauge when there is exactly one c3p0 pool
        final Set set = C3P0Registry.getPooledDataSources();
        // With zero pools, or two or more, no gauge is registered; a single entry that is not a
        // PoolBackedDataSource also registers nothing.
        if (set.size() == 1) {
            for (Object ds : set) {
                if (ds instanceof PoolBackedDataSource) {
                    final PoolBackedDataSource pbds = (PoolBackedDataSource) ds;
                    metric_registry.register(
                            MetricsConstants.CAMSDB_POOL_SIZE,
                            (Gauge<Integer>) () -> {
                                // Evaluated on each report, so the value follows the live pool; a
                                // SQLException while counting is reported as 0 instead of
                                // propagating.
                                try {
                                    return pbds.getNumConnections();
                                } catch (SQLException e) {
                                    return 0;
                                }
                    });
                }
            }
        }
    }

    // Skips Hibernate setup, metric pre-creation and the gauge, and leaves the db_* fields null.
    // updateJdbcUrls depends on the fields set by the other constructor: with db_type null, the
    // switch in initHibernate throws NullPointerException.
    public CamsModule(String jwt, String messaging_server_url_prefix, EntityManagerFactory entity_manager_factory, Supplier<EdgeVisServerSettings> edgeVisServerSettings, MetricRegistry metricRegistry) {
        this.jwt = jwt;
        this.messaging_server_url_prefix = messaging_server_url_prefix;
        this.entity_manager_factory = entity_manager_factory;
        this.edgeVisServerSettings = edgeVisServerSettings;
        this.metric_registry = metricRegistry;
    }

    @Provides
    public EntityManagerFactory getEntityManagerFactory() {
        return entity_manager_factory;
    }

    @Provides
    public ObjectGraph getGlobalDeps() {
        return global_deps;
    }

    @Provides
    @Named("thread_count")
    int provideThreadCount() {
        // Leaves two processors free but never goes below one: 8 processors give 6, 3 give 1, and
        // 2 or 1 give max(1, 0) or max(1, -1), which is 1.
        return Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
    }

    @Provides
    @Named("server_settings")
    Supplier<EdgeVisServerSettings> getServerSettings() {
        return edgeVisServerSettings;
    }

    @Provides
    @Named("db_api_jwt")
    String getJwt() {
        return jwt;
    }

    @Provides
    @Named("messaging_server_url_prefix")
    String getMessagingServerUrlPrefix() {
        return messaging_server_url_prefix;
    }

    @Provides
    @Singleton
    public ObjectMapper getObjectMapper() {
        // Each call builds a new mapper with org.json and JDK 8 type support; @Singleton makes the
        // graph call it once and reuse the result.
        return new ObjectMapper().registerModules(new JsonOrgModule(), new Jdk8Module());
    }

    @Provides
    @Singleton
    public MetricRegistry getMetricRegistry() {
        return metric_registry;
    }

    public void updateJdbcUrls(PgFlockTopologyEvent event) {
        // Builds the JDBC URL from the event's flock configuration for the "master" role and the
        // stored db_name, then creates a whole new factory with the other settings unchanged.
        db_url = PgUrlUtil.getFlockJdbcUrl(event.getFlockConfig(), db_name, "master", null);
        initHibernate();
    }

    private void initHibernate() {
        Properties hibernate_config = new Properties();

        final Logger hibernateLogger = (Logger) LoggerFactory.getLogger("org.hibernate");
        final Logger c3p0Logger = (Logger) LoggerFactory.getLogger("com.mchange");
        // StringUtils.equals is null-safe and case-sensitive, so debug mode needs the property to
        // be exactly "true"; an unset value or "TRUE" falls through to WARN.
        if (StringUtils.equals("true", System.getProperty("debug.hibernate"))) {
            // turn on debugging
            hibernateLogger.setLevel(Level.DEBUG);
            c3p0Logger.setLevel(Level.DEBUG);

            // show bound parameter values of the executed statements
            final Logger hibernateTypeLogger = (Logger) LoggerFactory.getLogger("org.hibernate.type");
            hibernateTypeLogger.setLevel(Level.TRACE);
            hibernateTypeLogger.setAdditive(false);

            System.setProperty("log4j.logger.org.hibernate", "INFO");
            System.setProperty("log4j.logger.com.mchange", "INFO");

            hibernate_config.setProperty("hibernate.show_sql", "true");
            hibernate_config.setProperty("hibernate.format_sql", "true");
            hibernate_config.setProperty("hibernate.c3p0.debugUnreturnedConnectionStackTraces", "true");
            // c3p0 counts this in seconds: a connection checked out for longer than 30 seconds is
            // destroyed, and the setting above logs the stack trace of its checkout.
            hibernate_config.setProperty("hibernate.c3p0.unreturnedConnectionTimeout", "30");
        } else {
            // so that we don't get all the trace stuff from hibernate no matter what
            hibernateLogger.setLevel(Level.WARN);
            c3p0Logger.setLevel(Level.WARN);
        }

        // Any unrecognized type falls to the default label that is grouped with DERBY_EMBEDDED and
        // gets the embedded Derby driver; the cases after default still match by their labels. A
        // null db_type throws NullPointerException here.
        switch (db_type) {
            case "MYSQL":
                hibernate_config.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
                hibernate_config.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLDialect");
                break;
            case "DERBY_EMBEDDED":
            default:
                hibernate_config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
                hibernate_config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyTenSevenDialect");
                break;
            case "DERBY_EXTERNAL":
                hibernate_config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.ClientDriver");
                hibernate_config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyTenSevenDialect");
                break;
            case "ORACLE":
                hibernate_config.setProperty("hibernate.connection.driver_class", "oracle.jdbc.OracleDriver");
                hibernate_config.setProperty("hibernate.dialect", "org.hibernate.dialect.OracleDialect");
                break;
            case "POSTGRESQL":
                hibernate_config.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
                hibernate_config.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
                break;
        }
        // Properties rejects null values, so url, username and password must all be set; a null
        // value throws NullPointerException.
        hibernate_config.setProperty("hibernate.connection.url", db_url);
        hibernate_config.setProperty("hibernate.connection.username", db_username);
        hibernate_config.setProperty("hibernate.connection.password", db_password);

        hibernate_config.setProperty("hibernate.id.new_generator_mappings", "true");

        // use the c3p0 connection pool
        hibernate_config.setProperty("connection.provider_class", "org.hibernate.connection.C3P0ConnectionProvider");

        // the number of c3p0 PooledConnections to acquire when the pool is exhausted
        hibernate_config.setProperty("hibernate.c3p0.acquireIncrement", "1");

        // zero disables testing of idle connections
        hibernate_config.setProperty("hibernate.c3p0.idleTestPeriod", "0");

        hibernate_config.setProperty("hibernate.c3p0.min_size", "1");
        hibernate_config.setProperty("hibernate.c3p0.max_size", "20");
        hibernate_config.setProperty("hibernate.c3p0.maxStatements ", "0"); //caching for Prepared/CallableStatements:  no caching.
        hibernate_config.setProperty("hibernate.c3p0.timeout", "0"); //idle connections are never discarded
        // Together with the next line, a failing acquisition is retried every 10 seconds for 30
        // attempts, about 300 seconds, after which breakAfterAcquireFailure marks the pool broken
        // and closes it.
        hibernate_config.setProperty("hibernate.c3p0.acquireRetryDelay", "10000");
        hibernate_config.setProperty("hibernate.c3p0.acquireRetryAttempts", "30");
        hibernate_config.setProperty("hibernate.c3p0.breakAfterAcquireFailure", "true");
        hibernate_config.setProperty("hibernate.c3p0.checkoutTimeout", "240000"); //four minutes to acquire a connection before timing out
        hibernate_config.setProperty("hibernate.c3p0.testConnectionOnCheckin", "false");
        // Since idle testing is turned off above, testing on checkout is the only check that a
        // connection handed out still works.
        hibernate_config.setProperty("hibernate.c3p0.testConnectionOnCheckout", "true");

        hibernate_config.setProperty("hibernate.default_schema", "CAMS");

        // The name must match a declared JPA persistence unit; the properties built above are
        // passed as overrides to that unit's configuration.
        entity_manager_factory = Persistence.createEntityManagerFactory("com.lorrevel.cams", hibernate_config);
    }
}
