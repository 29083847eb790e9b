/*
 * Lets Dagger build a DatabaseRepositoryModule at runtime: attach asks the linker for the
 * DataSource binding, getDependencies reports that binding as a dependency, and get constructs the
 * module from the resolved DataSource. attach must run before get, because dataSource stays null
 * until the linker supplies it.
 */
package com.lorrevel.configdb.repository;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;
import javax.sql.DataSource;

/**
 * Dagger inject adapter for {@link DatabaseRepositoryModule}.
 */
public final class DatabaseRepositoryModule$$InjectAdapter extends Binding<DatabaseRepositoryModule> implements Provider<DatabaseRepositoryModule> {
    private Binding<DataSource> dataSource;

    public DatabaseRepositoryModule$$InjectAdapter() {
        // The provide key and members key identify this binding to the linker, and the false flag
        // marks it as not a singleton.
        super("com.lorrevel.configdb.repository.DatabaseRepositoryModule", "members/com.lorrevel.configdb.repository.DatabaseRepositoryModule", false, DatabaseRepositoryModule.class);
    }

    @Override
    public void attach(final Linker linker) {
        dataSource = (Binding<DataSource>) linker.requestBinding("javax.sql.DataSource", DatabaseRepositoryModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        getBindings.add(dataSource);
    }

    @Override
    public DatabaseRepositoryModule get() {
        DatabaseRepositoryModule result = new DatabaseRepositoryModule(dataSource.get());
        return result;
    }
}
