package com.lorrevel.cams.db;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;
import javax.persistence.EntityManagerFactory;

/**
 * A {@code Binding<DatabaseSessionModule>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the Module's dependencies</li>
 * <li>Providing Module itself</li>
 * </ul>
 */
public final class DatabaseSessionModule$$InjectAdapter extends Binding<DatabaseSessionModule> implements Provider<DatabaseSessionModule> {
  private Binding<EntityManagerFactory> emf;
  private Binding<MetricRegistry> metricRegistry;

  /**
   * The false flag marks this binding as not a singleton, so each get() builds a new module.
   */
  public DatabaseSessionModule$$InjectAdapter() {
    super("com.lorrevel.cams.db.DatabaseSessionModule", "members/com.lorrevel.cams.db.DatabaseSessionModule", false, DatabaseSessionModule.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are the fully qualified type names of the constructor parameters; renaming either type
    // means updating these strings.
    emf = (Binding<EntityManagerFactory>) linker.requestBinding("javax.persistence.EntityManagerFactory", DatabaseSessionModule.class, getClass().getClassLoader());
    metricRegistry = (Binding<MetricRegistry>) linker.requestBinding("com.codahale.metrics.MetricRegistry", DatabaseSessionModule.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve module dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are constructor arguments, so they go in getBindings and nothing is
    // member-injected.
    getBindings.add(emf);
    getBindings.add(metricRegistry);
  }

  /**
   * Returns the module with its dependencies injected.
   */
  @Override public DatabaseSessionModule get() {
    // attach must have run first, or emf and metricRegistry are still null here.
    DatabaseSessionModule result = new DatabaseSessionModule(emf.get(), metricRegistry.get());
    return result;
  }
}
