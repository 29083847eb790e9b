/*
 * Dagger binding that builds a CommandResource from the graph's ObjectGraph.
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
public final class CommandResource$$InjectAdapter extends Binding<CommandResource>
    implements
      Provider<CommandResource>
{
  /**
   * Set by attach, then read in get.
   */
  private Binding<ObjectGraph> deps;

  public CommandResource$$InjectAdapter()
  {
    super("com.lorrevel.cams" + ".web.CommandResource",
        "members/com.lorrevel.cams" + ".web.CommandResource", false,
        CommandResource.class);
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public void attach( Linker linker )
  {
    // Requires the graph to bind ObjectGraph under this exact key; the requesting class is passed
    // so the linker can name it in errors.
    deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", CommandResource.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies( Set<Binding<?>> getBindings,
    Set<Binding<?>> injectMembersBindings )
  {
    // Listing the graph lets the linker check it before any get.
    getBindings.add(deps);
  }

  @Override
  public CommandResource get()
  {
    // Each call builds a new resource.
    CommandResource result = new CommandResource(deps.get());
    return result;
  }
}
