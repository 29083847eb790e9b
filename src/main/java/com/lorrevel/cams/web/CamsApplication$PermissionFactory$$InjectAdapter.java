/*
 * Dagger binding that builds a CamsApplication.PermissionFactory. It resolves a
 * ContainerRequestContext from the graph in attach, reports it as its one dependency, and passes
 * it to the factory's constructor in get.
 */
package com.lorrevel.cams.web;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;
import javax.ws.rs.container.ContainerRequestContext;

/**
 * A binding for {@code @Inject} annotated constructors.
 */
public final class CamsApplication$PermissionFactory$$InjectAdapter extends Binding<CamsApplication.PermissionFactory>
    implements
      Provider<CamsApplication.PermissionFactory>
{
  /**
   * Set by attach; get fails with a NullPointerException if attach has not run first.
   */
  private Binding<ContainerRequestContext> context;

  public CamsApplication$PermissionFactory$$InjectAdapter()
  {
    // The false flag makes this binding non-singleton, so each get builds a new factory.
    super("com.lorrevel.cams"
      + ".web.CamsApplication$PermissionFactory",
        "members/com.lorrevel.cams"
            + ".web.CamsApplication$PermissionFactory", false,
        CamsApplication.PermissionFactory.class);
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public void attach( Linker linker )
  {
    // The key is the fully qualified type name, so the graph must hold a binding for exactly that
    // type.
    context = (Binding<ContainerRequestContext>) linker
        .requestBinding(
            "javax.ws.rs.container" + ".ContainerRequestContext",
            CamsApplication.PermissionFactory.class,
            getClass().getClassLoader());
  }

  @Override
  public void getDependencies( Set<Binding<?>> getBindings,
    Set<Binding<?>> injectMembersBindings )
  {
    // Listing the context lets the linker check it before any get.
    getBindings.add(context);
  }

  @Override
  public CamsApplication.PermissionFactory get()
  {
    // The context is looked up on every call, not cached in this adapter.
    CamsApplication.PermissionFactory result = new CamsApplication.PermissionFactory(
        context.get());
    return result;
  }
}
