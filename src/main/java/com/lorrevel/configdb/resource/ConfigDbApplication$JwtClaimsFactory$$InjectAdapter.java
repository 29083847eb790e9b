/*
 * Lets a Dagger 1 graph build a JwtClaimsFactory from the ContainerRequestContext binding. attach
 * must resolve that binding before get reads it, and getDependencies reports it so the graph can
 * check it.
 */
package com.lorrevel.configdb.resource;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;
import javax.ws.rs.container.ContainerRequestContext;

public final class ConfigDbApplication$JwtClaimsFactory$$InjectAdapter extends Binding<ConfigDbApplication.JwtClaimsFactory> implements Provider<ConfigDbApplication.JwtClaimsFactory> {
  private Binding<ContainerRequestContext> context;

  public ConfigDbApplication$JwtClaimsFactory$$InjectAdapter() {
    super("com.lorrevel.configdb.resource.ConfigDbApplication$JwtClaimsFactory", "members/com.lorrevel.configdb.resource.ConfigDbApplication$JwtClaimsFactory", false, ConfigDbApplication.JwtClaimsFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The binding is looked up by the context's fully qualified name, with JwtClaimsFactory
    // recorded as the class that needs it.
    context = (Binding<ContainerRequestContext>) linker.requestBinding("javax.ws.rs.container.ContainerRequestContext", ConfigDbApplication.JwtClaimsFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The context is a constructor dependency only, so injectMembersBindings stays empty.
    getBindings.add(context);
  }

  @Override
  public ConfigDbApplication.JwtClaimsFactory get() {
    // Each get wraps the context's current value in a new factory.
    ConfigDbApplication.JwtClaimsFactory result = new ConfigDbApplication.JwtClaimsFactory(context.get());
    return result;
  }
}
