/*
 * Dagger binding that builds NotifierFactory by resolving the ObjectGraph binding in attach and
 * passing its value to the one-argument constructor, which selects BuiltInNotifier as the lookup
 * annotation.
 */
package com.lorrevel.cams.action.notifier;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NotifierFactory$$InjectAdapter extends Binding<NotifierFactory> implements Provider<NotifierFactory> {
  private Binding<ObjectGraph> global_deps;

  public NotifierFactory$$InjectAdapter() {
    // Not a singleton: every get constructs a new factory around the graph the linker provides,
    // and attach must have run first.
    super("com.lorrevel.cams.action.notifier.NotifierFactory", "members/com.lorrevel.cams.action.notifier.NotifierFactory", false, NotifierFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", NotifierFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(global_deps);
  }

  @Override
  public NotifierFactory get() {
    NotifierFactory result = new NotifierFactory(global_deps.get());
    return result;
  }

}
