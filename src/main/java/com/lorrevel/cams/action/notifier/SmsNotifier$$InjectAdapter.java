/*
 * Dagger binding that builds SmsNotifier: attach resolves the named server prefix and db_api_jwt
 * String bindings, getDependencies reports both, and get passes their values to the constructor.
 */
package com.lorrevel.cams.action.notifier;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SmsNotifier$$InjectAdapter extends Binding<SmsNotifier> implements Provider<SmsNotifier> {
  private Binding<String> messaging_server_url_prefix;
  private Binding<String> jwt;

  public SmsNotifier$$InjectAdapter() {
    // The false flag makes the binding non-singleton, so every get returns a new SmsNotifier.
    super("com.lorrevel.cams.action.notifier.SmsNotifier", "members/com.lorrevel.cams.action.notifier.SmsNotifier", false, SmsNotifier.class);
  }

  @Override
  public void attach(Linker linker) {
    messaging_server_url_prefix = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=messaging_server_url_prefix)/java.lang.String", SmsNotifier.class, getClass().getClassLoader());
    jwt = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=db_api_jwt)/java.lang.String", SmsNotifier.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(messaging_server_url_prefix);
    getBindings.add(jwt);
  }

  @Override
  public SmsNotifier get() {
    // attach must run first; until then both binding fields are null and their get calls cannot
    // succeed.
    SmsNotifier result = new SmsNotifier(messaging_server_url_prefix.get(), jwt.get());
    return result;
  }

}
