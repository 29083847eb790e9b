/*
 * Reflection proxy handler that wraps an EntityManager and records metrics in a metrics registry.
 * Each call is sorted by method name and parameter count into one of three branches. Entity
 * operations run directly under a timer and meters. Query-creating methods return a second proxy
 * driven by QueryInvocationHandler. Everything else is forwarded unchanged. QueryInvocationHandler
 * times getResultList, getSingleResult and executeUpdate under the same metric names, so entity
 * operations and query executions share one timer and one pair of rate meters.
 */
package com.lorrevel.cams.db.entity;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.TypedQuery;

public class EntityManagerInvocationHandler implements InvocationHandler {

    EntityManager entityManager;
    MetricRegistry metricRegistry;

    public EntityManagerInvocationHandler(EntityManager entityManager, MetricRegistry metricRegistry) {
        this.entityManager = entityManager;
        this.metricRegistry = metricRegistry;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        Object result;
        String methodName = method.getName();
        Class methodReturnType = method.getReturnType();
        // Parameter count separates overloads: only the four-parameter find (class, key, lock
        // mode, properties) and the three-parameter refresh (entity, lock mode, properties) are
        // timed here, while the other find and refresh overloads fall through to the plain branch.
        int methodParameterCount = method.getParameterCount();

        // Entity Manager persist, merge, remove will have a timer context and counter
        if (methodName.equals("persist") ||
                methodName.equals("merge") ||
                methodName.equals("remove") ||
                methodName.equals("getReference") ||
                (methodName.equals("find") && methodParameterCount == 4) ||
                (methodName.equals("refresh") && methodParameterCount == 3)) {

            // Closing the context in try-with-resources records the elapsed time whether the call
            // succeeds or throws, while the rate or error meter separates the two outcomes.
            try (Timer.Context context = metricRegistry.timer("camsdb_query_execution_time").time()) {
                result = method.invoke(entityManager, args);
                metricRegistry.meter("camsdb_query_rate").mark();
            } catch (Exception e) {
                metricRegistry.meter("camsdb_query_error_rate").mark();
                // The caller gets the manager's or query's own exception, not the reflection wrapper.
                throw e instanceof InvocationTargetException ? e.getCause() : e;
            }
        } else if (methodReturnType.equals(Query.class) ||
                methodReturnType.equals(StoredProcedureQuery.class) ||
                methodReturnType.equals(TypedQuery.class)) {
            // Query methods are proxied
            result = method.invoke(entityManager, args);

            // The proxy implements only the declared return type, so callers get exactly the
            // Query, TypedQuery or StoredProcedureQuery interface they asked for, with its
            // execution methods timed.
            result = Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[] { methodReturnType },
                    new QueryInvocationHandler(result, metricRegistry));

        } else {
            // Other Entity Manager methods are passed through without metrics
            result = method.invoke(entityManager, args);
        }

        return result;
    }
}
