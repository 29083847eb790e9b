/*
 * Dagger binding that builds a MaintenanceResource from the graph's ObjectGraph.
 */
package com.lorrevel.cams.web;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated constructors.
 */
public final class MaintenanceResource$$InjectAdapter extends Binding<MaintenanceResource>
    implements
      Provider<MaintenanceResource>
{
  /**
   * Set by attach, then read in get.
   */
  private Binding<ObjectGraph> deps;

  public MaintenanceResource$$InjectAdapter()
  {
    super("com.lorrevel.cams" + ".web.MaintenanceResource",
        "members/com.lorrevel.cams" + ".web.MaintenanceResource", false,
        MaintenanceResource.class);
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public void attach( Linker linker )
  {
    // Requires the graph to bind ObjectGraph under this exact key.
    deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph",
        MaintenanceResource.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies( Set<Binding<?>> getBindings,
    Set<Binding<?>> injectMembersBindings )
  {
    // Listing the graph lets the linker check it before any get.
    getBindings.add(deps);
  }

  @Override
  public MaintenanceResource get()
  {
    // Builds the resource with its constructor only. The @Context fields are filled by Jersey, not
    // by this binding.
    MaintenanceResource result = new MaintenanceResource(deps.get());
    return result;
  }
}
