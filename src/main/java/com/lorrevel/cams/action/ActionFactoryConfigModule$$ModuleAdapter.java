/*
 * Exposes ActionFactoryConfigModule's three provider methods to Dagger under string keys made of
 * the Named qualifier and the type. getBindings registers one adapter per value. Each adapter
 * keeps the module instance, and its get calls the matching getter. A CommandAction or
 * NotificationAction built from the graph that ActionFactory.build extends with this module thus
 * receives the config, rule ID and trigger class passed to that module.
 */
package com.lorrevel.cams.action;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import org.json.JSONObject;

public final class ActionFactoryConfigModule$$ModuleAdapter extends ModuleAdapter<ActionFactoryConfigModule> {
  /**
   * INJECTS lists the members keys of the two action classes this module may construct;
   * STATIC_INJECTIONS and INCLUDES stay empty because the module declares no static injections and
   * includes no other modules.
   */
  private static final String[] INJECTS = { "members/com.lorrevel.cams.action.CommandAction", "members/com.lorrevel.cams.action.NotificationAction", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ActionFactoryConfigModule$$ModuleAdapter() {
    super(ActionFactoryConfigModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, ActionFactoryConfigModule module) {
    // Keys are matched as plain strings against the keys consumers request, such as those in
    // CommandAction$$InjectAdapter.attach, so the qualifier and type text here must agree exactly
    // with theirs.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=action_config)/org.json.JSONObject", new Getaction_configProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=rule_id)/java.lang.String", new Getrule_idProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", new Gettrigger_classProvidesAdapter(module));
  }

  public static final class Getaction_configProvidesAdapter extends ProvidesBinding<JSONObject> implements Provider<JSONObject> {
    private final ActionFactoryConfigModule module;

    public Getaction_configProvidesAdapter(ActionFactoryConfigModule module) {
      super("@javax.inject.Named(value=action_config)/org.json.JSONObject", false, "com.lorrevel.cams.action.ActionFactoryConfigModule", "getaction_config");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public JSONObject get() {
      // Returns the module's field unchanged, so the action sees the very JSONObject that
      // ActionFactory.build passed in, not a copy.
      return module.getaction_config();
    }
  }

  public static final class Getrule_idProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
    private final ActionFactoryConfigModule module;

    public Getrule_idProvidesAdapter(ActionFactoryConfigModule module) {
      super("@javax.inject.Named(value=rule_id)/java.lang.String", false, "com.lorrevel.cams.action.ActionFactoryConfigModule", "getrule_id");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public String get() {
      return module.getrule_id();
    }
  }

  public static final class Gettrigger_classProvidesAdapter extends ProvidesBinding<Class> implements Provider<Class> {
    private final ActionFactoryConfigModule module;

    public Gettrigger_classProvidesAdapter(ActionFactoryConfigModule module) {
      super("@javax.inject.Named(value=trigger_class)/java.lang.Class", false, "com.lorrevel.cams.action.ActionFactoryConfigModule", "gettrigger_class");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Class get() {
      return module.gettrigger_class();
    }
  }
}
