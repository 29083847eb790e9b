/*
 * Dagger binding that builds NotificationAction instances. attach asks the Linker for a binding
 * for each of the seven constructor arguments, getDependencies reports those bindings so the graph
 * can link and validate them, and get reads a value from each and calls the constructor. attach
 * must run before getDependencies or get, because both read the fields it fills and those fields
 * are null until then.
 */
package com.lorrevel.cams.action;

import com.lorrevel.cams.action.notifier.NotifierFactory;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Provider;

import org.json.JSONObject;

public final class NotificationAction$$InjectAdapter extends Binding<NotificationAction>
    implements Provider<NotificationAction>
{
  private Binding<ObjectGraph> global_deps;
  private Binding<ObjectMapper> om;
  private Binding<JSONObject> config;
  private Binding<NotifierFactory> notifierFactory;
  private Binding<String> rule_id;
  private Binding<Class> trigger_class;
  private Binding<Supplier<EdgeVisServerSettings>> serverSettingsSupplier;

  public NotificationAction$$InjectAdapter() {
    // The two string keys are the provide key and the members-injection key. false means the
    // binding is not scoped as a singleton, so each get call builds a new action.
    super("com.lorrevel.cams.action.NotificationAction", "members/com.lorrevel.cams.action.NotificationAction", false, NotificationAction.class);
  }

  @Override
  public void attach(Linker linker) {
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", NotificationAction.class, getClass().getClassLoader());
    om = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", NotificationAction.class, getClass().getClassLoader());
    // Qualified keys take the form @javax.inject.Named(value=name)/type and must match the @Named
    // values on the constructor parameters, or linking cannot find the binding.
    config = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=action_config)/org.json.JSONObject", NotificationAction.class, getClass().getClassLoader());
    notifierFactory = (Binding<NotifierFactory>) linker.requestBinding("com.lorrevel.cams.action.notifier.NotifierFactory", NotificationAction.class, getClass().getClassLoader());
    rule_id = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=rule_id)/java.lang.String", NotificationAction.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", NotificationAction.class, getClass().getClassLoader());
    // The generic type is spelled out in full in the key, so the provider must be bound under
    // exactly this parameterised Supplier type.
    serverSettingsSupplier = (Binding<Supplier<EdgeVisServerSettings>>) linker.requestBinding("@javax.inject.Named(value=server_settings)/java.util.function.Supplier<com.lorrevel.cams.util.EdgeVisServerSettings>", NotificationAction.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because the action receives everything through its constructor
    // and has no injected members.
    getBindings.add(global_deps);
    getBindings.add(om);
    getBindings.add(config);
    getBindings.add(notifierFactory);
    getBindings.add(rule_id);
    getBindings.add(trigger_class);
    getBindings.add(serverSettingsSupplier);
  }

  @Override
  public NotificationAction get() {
    // The argument order must match the constructor signature, since each value is taken from its
    // linked binding at call time.
    NotificationAction result = new NotificationAction(global_deps.get(), om.get(), config.get(), notifierFactory.get(), rule_id.get(), trigger_class.get(), serverSettingsSupplier.get());
    return result;
  }
}
