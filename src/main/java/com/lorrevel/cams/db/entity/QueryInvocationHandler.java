package com.lorrevel.cams.db.entity;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps one query object. Only getResultList, getSingleResult and executeUpdate are timed and
 * metered. They use the same metric names as the EntityManager handler, so both feed one set of
 * figures.
 */
public class QueryInvocationHandler implements InvocationHandler {

    Object query;
    MetricRegistry metricRegistry;

    public QueryInvocationHandler(Object query, MetricRegistry metricRegistry) {
        this.query = query;
        this.metricRegistry = metricRegistry;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        Object result;

        // Getting results is an expensive operation, a timer context and counter around it
        if (method.getName().equals("getResultList") ||
                method.getName().equals("getSingleResult") ||
                method.getName().equals("executeUpdate")) {
            try (Timer.Context context = metricRegistry.timer("camsdb_query_execution_time").time()) {
                result = method.invoke(query, args);
                metricRegistry.meter("camsdb_query_rate").mark();
            } catch (Exception e) {
                metricRegistry.meter("camsdb_query_error_rate").mark();
                // The caller gets the manager's or query's own exception, not the reflection wrapper.
                throw e instanceof InvocationTargetException ? e.getCause() : e;
            }
            return result;
        } else {
            // Other methods in the query interface are passed through without a timer context or
            // counter. A setter that returns its query for chaining returns this proxy instead, so
            // the chained execution is measured too.
            result = method.invoke(query, args);
            if (result == query) {
                result = proxy;
            }
        }

        return result;
    }

}
