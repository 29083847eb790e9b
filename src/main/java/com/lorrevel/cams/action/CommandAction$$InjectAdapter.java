/*
 * Builds CommandAction for Dagger by constructor injection: attach requests three bindings by key,
 * getDependencies reports them so the graph resolves them, and get calls the constructor with
 * their values in parameter order.
 */
package com.lorrevel.cams.action;

import com.lorrevel.cams.web.CommandBroadcaster;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import org.json.JSONObject;

public final class CommandAction$$InjectAdapter extends Binding<CommandAction> implements Provider<CommandAction> {
  private Binding<Lazy<CommandBroadcaster>> command_broadcaster;
  private Binding<JSONObject> config;
  private Binding<Class> trigger_class;

  public CommandAction$$InjectAdapter() {
    super("com.lorrevel.cams.action.CommandAction", "members/com.lorrevel.cams.action.CommandAction", false, CommandAction.class);
  }

  @Override
  public void attach(Linker linker) {
    // The broadcaster is requested wrapped in Lazy, so the CommandBroadcaster itself is obtained
    // only when CommandAction.run calls get on it.
    command_broadcaster = (Binding<Lazy<CommandBroadcaster>>) linker.requestBinding("dagger.Lazy<com.lorrevel.cams.web.CommandBroadcaster>", CommandAction.class, getClass().getClassLoader());
    // These two named keys are the ones ActionFactoryConfigModule provides, and
    // ActionFactory.build adds that module to the graph for each action it builds.
    config = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=action_config)/org.json.JSONObject", CommandAction.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", CommandAction.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(command_broadcaster);
    getBindings.add(config);
    getBindings.add(trigger_class);
  }

  @Override
  public CommandAction get() {
    CommandAction result = new CommandAction(command_broadcaster.get(), config.get(), trigger_class.get());
    return result;
  }
}
