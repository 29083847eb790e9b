/*
 * Dagger binding that builds NotificationsBroadcaster with the graph's ObjectMapper.
 */
package com.lorrevel.cams.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated constructors.
 */
public final class NotificationsBroadcaster$$InjectAdapter extends Binding<NotificationsBroadcaster>
    implements
      Provider<NotificationsBroadcaster>
{
  /**
   * Set by attach, then read in get.
   */
  private Binding<ObjectMapper> mapper;

  public NotificationsBroadcaster$$InjectAdapter()
  {
    // The true flag marks the binding as singleton, matching the @Singleton on the class.
    super("com.lorrevel.cams" + ".web.NotificationsBroadcaster",
        "members/com.lorrevel.cams" + ".web.NotificationsBroadcaster",
        true, NotificationsBroadcaster.class);
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public void attach( Linker linker )
  {
    // Requires the graph to bind ObjectMapper under this exact key.
    mapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml" + ".jackson"
      + ".databind.ObjectMapper", NotificationsBroadcaster.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies( Set<Binding<?>> getBindings,
    Set<Binding<?>> injectMembersBindings )
  {
    // Listing the mapper lets the linker check it before any get.
    getBindings.add(mapper);
  }

  @Override
  public NotificationsBroadcaster get()
  {
    // The mapper is resolved when the broadcaster is built and kept for its lifetime.
    NotificationsBroadcaster result = new NotificationsBroadcaster(mapper
        .get());
    return result;
  }
}
