/*
 * Dagger binding that builds a new MatcherFactory on each get from the graph's own ObjectGraph
 * binding, which the factory later extends for each matcher. attach must resolve that binding
 * before get is called.
 */
package com.lorrevel.cams.rule.matcher;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject} constructors
 */
public final class MatcherFactory$$InjectAdapter extends Binding<MatcherFactory> implements Provider<MatcherFactory> {
  private Binding<ObjectGraph> global_deps;

  public MatcherFactory$$InjectAdapter() {
    // The singleton flag is false, so every injection site that receives a MatcherFactory gets a
    // separate instance with its own class lookup.
    super("com.lorrevel.cams.rule.matcher.MatcherFactory", "members/com.lorrevel.cams.rule.matcher.MatcherFactory", false, MatcherFactory.class);
  }

  @Override public void attach(Linker linker) {
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", MatcherFactory.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(global_deps);
  }

  @Override public MatcherFactory get() {
    MatcherFactory result = new MatcherFactory(global_deps.get());
    return result;
  }

}
