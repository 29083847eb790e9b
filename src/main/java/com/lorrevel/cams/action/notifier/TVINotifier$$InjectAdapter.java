/*
 * Dagger binding that builds TVINotifier from a Lazy NotificationsBroadcaster, so creating the
 * notifier does not create the broadcaster; attach requests the Lazy binding, getDependencies
 * reports it, and get passes it to the constructor.
 */
package com.lorrevel.cams.action.notifier;

import com.lorrevel.cams.web.NotificationsBroadcaster;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TVINotifier$$InjectAdapter extends Binding<TVINotifier> implements Provider<TVINotifier> {
  private Binding<Lazy<NotificationsBroadcaster>> notification_broadcaster;

  public TVINotifier$$InjectAdapter() {
    // Non-singleton: each get makes a new TVINotifier holding the Lazy supplied by the linker.
    super("com.lorrevel.cams.action.notifier.TVINotifier", "members/com.lorrevel.cams.action.notifier.TVINotifier", false, TVINotifier.class);
  }

  @Override
  public void attach(Linker linker) {
    notification_broadcaster = (Binding<Lazy<NotificationsBroadcaster>>) linker.requestBinding("dagger.Lazy<com.lorrevel.cams.web.NotificationsBroadcaster>", TVINotifier.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(notification_broadcaster);
  }

  @Override
  public TVINotifier get() {
    TVINotifier result = new TVINotifier(notification_broadcaster.get());
    return result;
  }

}
