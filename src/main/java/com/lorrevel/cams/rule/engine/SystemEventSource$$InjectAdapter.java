/*
 * Dagger binding that builds the singleton SystemEventSource. attach resolves the object graph and
 * the integer named thread_count from the linker, getDependencies reports both as constructor
 * dependencies, and get passes their current values to the constructor. attach must run before
 * get, because both binding fields stay null until then.
 */
package com.lorrevel.cams.rule.engine;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject} constructors
 */
public final class SystemEventSource$$InjectAdapter extends Binding<SystemEventSource>
    implements Provider<SystemEventSource> {
  private Binding<ObjectGraph> global_deps;
  private Binding<Integer> thread_count;

  public SystemEventSource$$InjectAdapter() {
    // The third argument marks this binding as a singleton, which matches the class's own
    // annotation.
    super("com.lorrevel.cams.rule.engine.SystemEventSource", "members/com.lorrevel.cams.rule.engine.SystemEventSource", true, SystemEventSource.class);
  }

  @Override public void attach(Linker linker) {
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", SystemEventSource.class, getClass().getClassLoader());
    thread_count = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=thread_count)/java.lang.Integer", SystemEventSource.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(global_deps);
    getBindings.add(thread_count);
  }

  @Override public SystemEventSource get() {
    SystemEventSource result = new SystemEventSource(global_deps.get(), thread_count.get());
    return result;
  }

}
