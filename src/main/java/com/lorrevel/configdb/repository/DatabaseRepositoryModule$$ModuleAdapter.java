/*
 * Registers DatabaseRepositoryModule's provides method with Dagger: getBindings contributes a
 * binding keyed by java.sql.Connection whose get calls the module's providesConnection, so each
 * injected Connection comes from that method. INJECTS lists DocumentRepositoryClobImpl as the
 * class this module may inject.
 */
package com.lorrevel.configdb.repository;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.sql.Connection;

import javax.inject.Provider;

/**
 * Dagger module adapter for {@link DatabaseRepositoryModule}.
 */
public final class DatabaseRepositoryModule$$ModuleAdapter extends ModuleAdapter<DatabaseRepositoryModule> {
    private static final String[] INJECTS = {"members/com.lorrevel.configdb.repository.DocumentRepositoryClobImpl"};
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    public DatabaseRepositoryModule$$ModuleAdapter() {
        // The flags declare that this module overrides no other bindings, is complete, and is not
        // a library module.
        super(DatabaseRepositoryModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
    }

    @Override
    public void getBindings(final BindingsGroup bindings, final DatabaseRepositoryModule module) {
        bindings.contributeProvidesBinding("java.sql.Connection", new ProvidesConnectionProvidesAdapter(module));
    }

    public static final class ProvidesConnectionProvidesAdapter extends ProvidesBinding<Connection> implements Provider<Connection> {
        private final DatabaseRepositoryModule module;

        public ProvidesConnectionProvidesAdapter(final DatabaseRepositoryModule module) {
            // The false flag makes the binding non-singleton; caching of the single connection is
            // left to the module itself.
            super("java.sql.Connection", false, "com.lorrevel.configdb.repository.DatabaseRepositoryModule", "providesConnection");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public Connection get() {
            return module.providesConnection();
        }
    }
}
