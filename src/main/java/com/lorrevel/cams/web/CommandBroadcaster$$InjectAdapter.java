/*
 * Dagger binding that creates CommandBroadcaster with its no-argument constructor.
 */
package com.lorrevel.cams.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated constructors.
 */
public final class CommandBroadcaster$$InjectAdapter extends Binding<CommandBroadcaster>
    implements
      Provider<CommandBroadcaster>
{
  public CommandBroadcaster$$InjectAdapter()
  {
    // The true flag marks the binding as singleton, matching the @Singleton on the class.
    super("com.lorrevel.cams" + ".web.CommandBroadcaster",
        "members/com.lorrevel.cams" + ".web.CommandBroadcaster", true,
        CommandBroadcaster.class);
  }

  @Override
  public CommandBroadcaster get()
  {
    CommandBroadcaster result = new CommandBroadcaster();
    return result;
  }
}
