/*
 * Dagger binding that supplies NotificationSource through its no-argument constructor; the true
 * flag marks it singleton, so the graph reuses one instance.
 */
package com.lorrevel.cams.rule.engine;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationSource$$InjectAdapter extends Binding<NotificationSource> implements Provider<NotificationSource> {

  public NotificationSource$$InjectAdapter() {
    super("com.lorrevel.cams.rule.engine.NotificationSource", "members/com.lorrevel.cams.rule.engine.NotificationSource", true, NotificationSource.class);
  }

  @Override
  public NotificationSource get() {
    NotificationSource result = new NotificationSource();
    return result;
  }

}
