/*
 * Dagger binding that builds EmailNotifier from two named String bindings: attach resolves them
 * through the linker, getDependencies reports them so the graph can check they exist, and get
 * calls the constructor with their current values.
 */
package com.lorrevel.cams.action.notifier;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EmailNotifier$$InjectAdapter extends Binding<EmailNotifier> implements Provider<EmailNotifier> {
  private Binding<String> messaging_server_url_prefix;
  private Binding<String> jwt;

  public EmailNotifier$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get returns a new
    // EmailNotifier.
    super("com.lorrevel.cams.action.notifier.EmailNotifier", "members/com.lorrevel.cams.action.notifier.EmailNotifier", false, EmailNotifier.class);
  }

  @Override
  public void attach(Linker linker) {
    messaging_server_url_prefix = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=messaging_server_url_prefix)/java.lang.String", EmailNotifier.class, getClass().getClassLoader());
    // The db_api_jwt key feeds the constructor's jwt parameter; attach must run before get, or
    // both fields are still null.
    jwt = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=db_api_jwt)/java.lang.String", EmailNotifier.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(messaging_server_url_prefix);
    getBindings.add(jwt);
  }

  @Override
  public EmailNotifier get() {
    EmailNotifier result = new EmailNotifier(messaging_server_url_prefix.get(), jwt.get());
    return result;
  }

}
