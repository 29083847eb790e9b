/*
 * Lets a Dagger 1 graph build a DaggerInjectionResolver. attach looks up the bindings for
 * ObjectGraph and Jersey's CloseableService, getDependencies reports them so the graph can check
 * them, and get passes their current values to the constructor. attach must run before get, or the
 * two fields are still null.
 */
package com.lorrevel.configdb.resource;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import org.glassfish.jersey.server.CloseableService;

public final class ConfigDbApplication$DaggerInjectionResolver$$InjectAdapter extends Binding<ConfigDbApplication.DaggerInjectionResolver> implements Provider<ConfigDbApplication.DaggerInjectionResolver> {
  private Binding<ObjectGraph> global_deps;
  private Binding<CloseableService> closeable_service;

  public ConfigDbApplication$DaggerInjectionResolver$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key and the singleton flag. false
    // means the adapter itself caches nothing, and the class is given as the owner of the binding.
    super("com.lorrevel.configdb.resource.ConfigDbApplication$DaggerInjectionResolver", "members/com.lorrevel.configdb.resource.ConfigDbApplication$DaggerInjectionResolver", false, ConfigDbApplication.DaggerInjectionResolver.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Both bindings are requested by their string key, with the resolver class named as the one
    // requiring them.
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ConfigDbApplication.DaggerInjectionResolver.class, getClass().getClassLoader());
    closeable_service = (Binding<CloseableService>) linker.requestBinding("org.glassfish.jersey.server.CloseableService", ConfigDbApplication.DaggerInjectionResolver.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because the resolver takes everything through its constructor
    // and has no injected fields.
    getBindings.add(global_deps);
    getBindings.add(closeable_service);
  }

  @Override
  public ConfigDbApplication.DaggerInjectionResolver get() {
    // Every call builds a fresh resolver.
    ConfigDbApplication.DaggerInjectionResolver result = new ConfigDbApplication.DaggerInjectionResolver(global_deps.get(), closeable_service.get());
    return result;
  }
}
