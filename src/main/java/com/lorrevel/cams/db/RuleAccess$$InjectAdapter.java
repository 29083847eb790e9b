/*
 * Builds RuleAccess objects for a Dagger object graph. attach asks the linker for the two
 * constructor arguments and for member injection of the DatabaseAccess part. getDependencies
 * reports those bindings so the graph can be checked. get then calls the constructor and runs
 * member injection. attach must run first, because the binding fields stay null until it does.
 */
package com.lorrevel.cams.db;

import com.lorrevel.cams.rule.engine.RuleEngine;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;
import javax.persistence.EntityManager;

/**
 * Dagger-compatible wrapper for {@link RuleAccess}.
 */
public final class RuleAccess$$InjectAdapter extends Binding<RuleAccess>
    implements Provider<RuleAccess>, MembersInjector<RuleAccess> {
  private Binding<RuleEngine> engine;
  private Binding<EntityManager> entityManager;
  private Binding<DatabaseAccess> supertype;

  public RuleAccess$$InjectAdapter() {
    super("com.lorrevel.cams.db.RuleAccess", "members/com.lorrevel.cams.db.RuleAccess", false, RuleAccess.class);
  }

  @Override
  public void attach(Linker linker) {
    engine = (Binding<RuleEngine>) linker.requestBinding("com.lorrevel.cams.rule.engine.RuleEngine", RuleAccess.class, getClass().getClassLoader());
    entityManager = (Binding<EntityManager>) linker.requestBinding("javax.persistence.EntityManager", RuleAccess.class, getClass().getClassLoader());
    // The members/ key asks only for field injection into the inherited DatabaseAccess part.
    // mustHaveInjections is false, so that part may have no injected fields at all.
    supertype = (Binding<DatabaseAccess>) linker.requestBinding("members/com.lorrevel.cams.db.DatabaseAccess", RuleAccess.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(engine);
    getBindings.add(entityManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RuleAccess get() {
    // Constructor arguments are resolved on each call. Member injection follows, so inherited
    // fields are filled in after construction.
    RuleAccess result = new RuleAccess(engine.get(), entityManager.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RuleAccess object) {
    supertype.injectMembers(object);
  }

}
