/*
 * Lets a Dagger graph build RuleFactory. attach resolves the ObjectGraph binding, getDependencies
 * reports it, and get passes its value to the constructor. Unlike the rule adapter, there is no
 * members-injection step.
 */
package com.lorrevel.cams.rule;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding}[com.lorrevel.cams.rule.RuleFactory] and is
 * used to inject members into instances of {@link com.lorrevel.cams.rule.RuleFactory}.
 */
public final class RuleFactory$$InjectAdapter extends Binding<RuleFactory> implements Provider<RuleFactory> {
  private Binding<ObjectGraph> global_deps;

  public RuleFactory$$InjectAdapter() {
    super("com.lorrevel.cams.rule.RuleFactory", "members/com.lorrevel.cams.rule.RuleFactory", false, RuleFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", RuleFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(global_deps);
  }

  @Override
  public RuleFactory get() {
    // attach must have run first, because global_deps stays null until then.
    RuleFactory result = new RuleFactory(global_deps.get());
    return result;
  }

}
