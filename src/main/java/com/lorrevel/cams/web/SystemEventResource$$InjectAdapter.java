/*
 * Supplies SystemEventResource instances to Dagger. attach asks the linker for the ObjectGraph
 * binding, getDependencies reports that binding, and get builds a resource around the graph it
 * yields. attach must run before get, since deps stays null until then.
 */
package com.lorrevel.cams.web;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@code Binding<SystemEventResource>} for {@link SystemEventResource}.
 */
public final class SystemEventResource$$InjectAdapter extends Binding<SystemEventResource>
        implements Provider<SystemEventResource> {
  private Binding<ObjectGraph> deps;

  public SystemEventResource$$InjectAdapter() {
    super("com.lorrevel.cams.web.SystemEventResource", "members/com.lorrevel.cams.web.SystemEventResource", false, SystemEventResource.class);
  }

  @Override
  public void attach(Linker linker) {
    deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", SystemEventResource.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deps);
  }

  @Override
  public SystemEventResource get() {
    // Each call builds a new resource, and nothing is cached here.
    SystemEventResource result = new SystemEventResource(deps.get());
    return result;
  }

}
