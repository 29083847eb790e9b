/*
 * Supplies one EntityManager per module instance. It is created lazily from the factory and
 * wrapped in a dynamic proxy whose handler also gets the metric registry. getDatabaseConnection
 * caches the proxy, and close releases it and clears the cache, so a later call builds a fresh
 * one.
 */
package com.lorrevel.cams.db;

import com.codahale.metrics.MetricRegistry;
import com.lorrevel.cams.CamsModule;
import com.lorrevel.cams.db.entity.EntityManagerInvocationHandler;

import dagger.Module;
import dagger.Provides;

import java.io.Closeable;
import java.lang.reflect.Proxy;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Module for DI database connections.
 */
@Module(addsTo = CamsModule.class, injects = { EntityManager.class, SystemEventAccess.class, RuleAccess.class, NotificationsAccess.class})
public class DatabaseSessionModule implements Closeable {

    private final EntityManagerFactory emf;
    private EntityManager em = null;
    private MetricRegistry metricRegistry;

    @Inject
    public DatabaseSessionModule(EntityManagerFactory emf, MetricRegistry metricRegistry) {
        this.emf = emf;
        this.metricRegistry = metricRegistry;
    }

    /**
     * Provides an EntityManager
     *
     * @return The entity manager instance
     */
    @Provides
    public EntityManager getDatabaseConnection() {
        // Only the first call after construction or after close creates an EntityManager; later
        // calls return the same proxy.
        if (em == null) {
            em = (EntityManager) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class<?>[]{EntityManager.class},
                                                        new EntityManagerInvocationHandler(emf.createEntityManager(), metricRegistry));
        }
        return em;
    }

    @Override
    public void close() {
        if (em != null) {
            // The close call goes through the proxy, so the handler sees it too. Clearing em
            // afterwards lets the next request open a new session.
            em.close();
            em = null;
        }
    }
}
