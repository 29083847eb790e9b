/*
 * Dagger binding that builds WebhookNotifier from the named server prefix, db_api_jwt and
 * action_config bindings; attach must run before get, and getDependencies reports all three so the
 * graph can check they exist.
 */
package com.lorrevel.cams.action.notifier;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import org.json.JSONObject;

public final class WebhookNotifier$$InjectAdapter extends Binding<WebhookNotifier> implements Provider<WebhookNotifier> {
  private Binding<String> messaging_server_url_prefix;
  private Binding<String> jwt;
  private Binding<JSONObject> actionConfig;

  public WebhookNotifier$$InjectAdapter() {
    // Non-singleton, so each get builds a new WebhookNotifier.
    super("com.lorrevel.cams.action.notifier.WebhookNotifier", "members/com.lorrevel.cams.action.notifier.WebhookNotifier", false, WebhookNotifier.class);
  }

  @Override
  public void attach(Linker linker) {
    messaging_server_url_prefix = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=messaging_server_url_prefix)/java.lang.String", WebhookNotifier.class, getClass().getClassLoader());
    jwt = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=db_api_jwt)/java.lang.String", WebhookNotifier.class, getClass().getClassLoader());
    // action_config is supplied by NotifierFactoryConfigModule, which NotifierFactory adds to the
    // graph for each build, so this notifier needs that extended graph.
    actionConfig = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=action_config)/org.json.JSONObject", WebhookNotifier.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(messaging_server_url_prefix);
    getBindings.add(jwt);
    getBindings.add(actionConfig);
  }

  @Override
  public WebhookNotifier get() {
    // Arguments follow the constructor's order: prefix, JWT, then action config.
    WebhookNotifier result = new WebhookNotifier(messaging_server_url_prefix.get(), jwt.get(), actionConfig.get());
    return result;
  }

}
