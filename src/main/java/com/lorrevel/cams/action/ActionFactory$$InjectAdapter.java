/*
 * Supplies ActionFactory instances to a Dagger object graph: attach looks up the binding for the
 * ObjectGraph itself, getDependencies reports that binding so the graph links it, and get builds a
 * new ActionFactory from that graph on every call.
 */
package com.lorrevel.cams.action;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActionFactory$$InjectAdapter extends Binding<ActionFactory> implements Provider<ActionFactory> {
  private Binding<ObjectGraph> global_deps;

  public ActionFactory$$InjectAdapter() {
    super("com.lorrevel.cams.action.ActionFactory", "members/com.lorrevel.cams.action.ActionFactory", false, ActionFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ActionFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(global_deps);
  }

  @Override
  public ActionFactory get() {
    ActionFactory result = new ActionFactory(global_deps.get());
    return result;
  }
}
