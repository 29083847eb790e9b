/*
 * Builds SystemEventAccess objects for a Dagger object graph. attach resolves the EntityManager
 * constructor argument and the DatabaseAccess member binding. get constructs the object with that
 * argument, then injects the inherited members. attach must run before get or injectMembers.
 */
package com.lorrevel.cams.db;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;
import javax.persistence.EntityManager;

/**
 * Dagger-compatible wrapper for {@link SystemEventAccess}.
 */
public final class SystemEventAccess$$InjectAdapter extends Binding<SystemEventAccess>
    implements Provider<SystemEventAccess>, MembersInjector<SystemEventAccess> {
  private Binding<EntityManager> entityManager;
  private Binding<DatabaseAccess> supertype;

  public SystemEventAccess$$InjectAdapter() {
    // The third argument is false, so this binding is not a singleton and each get builds a new
    // instance.
    super("com.lorrevel.cams.db.SystemEventAccess", "members/com.lorrevel.cams.db.SystemEventAccess", false, SystemEventAccess.class);
  }

  @Override
  public void attach(Linker linker) {
    entityManager = (Binding<EntityManager>) linker.requestBinding("javax.persistence.EntityManager", SystemEventAccess.class, getClass().getClassLoader());
    supertype = (Binding<DatabaseAccess>) linker.requestBinding("members/com.lorrevel.cams.db.DatabaseAccess", SystemEventAccess.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(entityManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SystemEventAccess get() {
    // Construction comes first, then the supertype fields are injected.
    SystemEventAccess result = new SystemEventAccess(entityManager.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SystemEventAccess object) {
    supertype.injectMembers(object);
  }

}
