/*
 * Sets up the Jersey application: DocumentResource, Jackson JSON support, the JWT filters and a
 * filter that turns off caching for GET. HK2 bindings connect Jersey to Dagger. Parameters of
 * constructors marked @DaggerInject are resolved from the global ObjectGraph given to the
 * constructor, extended with a DatabaseRepositoryModule. That module is handed to the request's
 * CloseableService so it is closed when that service closes. JwtClaims are read from the
 * "jwt_claims" property of the current request.
 */
package com.lorrevel.configdb.resource;

import com.lorrevel.configdb.ConfigDbModule;
import com.lorrevel.configdb.repository.DatabaseRepositoryModule;
import com.lorrevel.utils.rest.filters.JWTFilter;
import com.lorrevel.utils.rest.filters.RequiresSystemFilter;
import com.lorrevel.utils.rest.providers.JacksonObjectMapperProvider;
import com.lorrevel.utils.security.JWTValidator;
import com.evs.utils.logger.Slf4jLoggerManager;

import dagger.ObjectGraph;

import java.security.interfaces.RSAPublicKey;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.Injectee;
import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.ServiceHandle;
import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.CloseableService;
import org.glassfish.jersey.server.ResourceConfig;
import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigDbApplication extends ResourceConfig {
    
    private final Logger log = Slf4jLoggerManager.getSystemLogger();
    
    private ConfigDbModule module;
    /**
     * This field is read by DaggerInjectorFactory, which is why that factory is an inner class and
     * not a static one.
     */
    private final ObjectGraph m_globalDeps;
    
    protected static class DaggerInjectionResolver implements InjectionResolver<DaggerInject> {
        // logger
        private final Logger log = LoggerFactory.getLogger(DaggerInjectionResolver.class);
        // the global dependency injection object graph
        private final ObjectGraph global_deps;
        // closeable service
        private final CloseableService closeable_service;

        @Inject
        public DaggerInjectionResolver(final ObjectGraph global_deps, final CloseableService closeable_service) {
            this.global_deps = global_deps;
            this.closeable_service = closeable_service;
        }

        @Override
        public Object resolve(final Injectee injectee, final ServiceHandle<?> root) {
            // get the required type and check it starts with the class prefix
            String class_name = injectee.getRequiredType().toString();
            // Type.toString gives "class com.x.Foo" for a plain class, so the prefix is removed to
            // get the name Class.forName accepts. Only this prefix is handled.
            if(class_name.startsWith("class ")) {
                class_name = class_name.substring("class ".length());
            }
            // find a class for type
            try {
                // load the class and create a per-request session module
                final Class<?> clazz = Class.forName(class_name);
                // Every resolve call builds its own extended graph. A constructor with two
                // parameters therefore triggers two lookups and two CloseableService
                // registrations.
                final DatabaseRepositoryModule session_module = global_deps.get(DatabaseRepositoryModule.class);
                closeable_service.add(session_module);
                // extend the global graph with the session module
                final ObjectGraph session_graph = global_deps.plus(session_module);
                // return the instance
                return session_graph.get(clazz);
            }
            catch(ClassNotFoundException e) {
                e.printStackTrace();
                log.error("Error injecting: " + class_name, e);
                // The lookup fails as an unchecked exception so HK2 sees the injection fail and
                // does not receive a null.
                throw new IllegalArgumentException("Failed to find class for required type.", e);
            }
        }

        @Override
        public boolean isConstructorParameterIndicator() {
            // true makes @DaggerInject on a constructor send all of that constructor's parameters
            // to this resolver.
            return true;
        }

        @Override
        public boolean isMethodParameterIndicator() {
            // Method parameters are not resolved here.
            return false;
        }
    }
    
    /**
     * Hands HK2 the single global graph. dispose does nothing because the graph outlives any
     * request.
     */
    private class DaggerInjectorFactory implements Factory<ObjectGraph> {

        @Override
        public ObjectGraph provide() {
            return m_globalDeps;
        }

        @Override
        public void dispose(ObjectGraph t) {
        }
    }

    /**
     * Provides JwtClaims from the container request context if present.
     *
     */
    static class JwtClaimsFactory implements Factory<JwtClaims> {

        private final ContainerRequestContext context;

        @Inject
        public JwtClaimsFactory(final ContainerRequestContext context) {
            this.context = context;
        }

        @Override
        public JwtClaims provide() {
            // The result is null when the property is unset. A value of another type fails the
            // cast with a ClassCastException.
            return (JwtClaims) context.getProperty("jwt_claims");
        }

        @Override
        public void dispose(JwtClaims t) {
        }

    }
    
    public ConfigDbApplication(final ObjectGraph global_deps, final RSAPublicKey public_key) {
        // set global dependency graph
        m_globalDeps = global_deps;
        // register resources.
        register(DocumentResource.class);
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                // The graph factory and the resolver are Singleton, so every request shares one
                // resolver built once.
                bindFactory(new DaggerInjectorFactory()).to(ObjectGraph.class).in(Singleton.class);
                // The anonymous TypeLiteral subclass keeps the generic argument, so HK2 can match
                // this resolver to the DaggerInject annotation.
                bind(DaggerInjectionResolver.class).to(new TypeLiteral<InjectionResolver<DaggerInject>>() {
                }).in(Singleton.class);
            }
        });
        // register jackson provider
        register(JacksonObjectMapperProvider.class);
        register(JacksonFeature.class);
        // register jwt validator
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                // One validator, built from the given public key, is bound as an instance.
                bind(new JWTValidator(public_key)).to(JWTValidator.class);
            }
        });
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                // HK2 builds JwtClaimsFactory with the current request's ContainerRequestContext.
                bindFactory(JwtClaimsFactory.class).to(JwtClaims.class);
            }
        });
        register(JWTFilter.class);
        register(RequiresSystemFilter.class);
        // register response filter to disable caching of GET responses
        register((ContainerResponseFilter) (ContainerRequestContext requestContext, ContainerResponseContext responseContext) -> {
            // Only GET responses get the header. It is added, not set, so any Cache-Control value
            // already present stays.
            if(requestContext.getMethod().equals("GET")) {
                responseContext.getHeaders().add("Cache-Control", "no-cache, no-store, must-revalidate");
            }
        });
    }
    
    /**
     * Stores the module for getModule. Nothing in this class reads it otherwise.
     */
    public void setModule(final ConfigDbModule module) {
        this.module = module;
    }
    
    public ConfigDbModule getModule() {
        return module;
    }
}
