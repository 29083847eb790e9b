package com.lorrevel.cams.rule;

import com.lorrevel.cams.db.entity.RuleConfig;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A manifest of {@link RuleFactoryConfigModule}.
 *
 */
public final class RuleFactoryConfigModule$$ModuleAdapter extends ModuleAdapter<RuleFactoryConfigModule> {
  /**
   * Mirrors the module's injects list as members keys. Only these types can be requested from a
   * graph built with this module.
   */
  private static final String[] INJECTS = { "members/com.lorrevel.cams.rule.MultipleEventsSingleActionRule", "members/com.lorrevel.cams.rule.SingleEventSingleActionRule",  };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public RuleFactoryConfigModule$$ModuleAdapter() {
    // Bindings here do not override bindings from the parent graph.
    super(RuleFactoryConfigModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, RuleFactoryConfigModule module) {
    // Keys must equal those requested by the rule adapters. Each binding delegates to the module
    // instance passed in.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=rule_config)/com.lorrevel.cams.db.entity.RuleConfig", new Getrule_configProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=action_pool)/java.util.concurrent.ExecutorService", new Getaction_poolProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", new Gettrigger_classProvidesAdapter(module));
  }

  /**
   * A {@code Binding<RuleConfig>} which implements
   * {@link javax.inject.Provider}, but does not depend on
   * parameters to its constructor from {@link dagger.Provides}-annotated
   * methods on its owning module.
   *
   * @see RuleFactoryConfigModule#getrule_config
   */
  public static final class Getrule_configProvidesAdapter extends ProvidesBinding<RuleConfig>
      implements Provider<RuleConfig> {
    private final RuleFactoryConfigModule module;

    public Getrule_configProvidesAdapter(RuleFactoryConfigModule module) {
      // Not a singleton binding, but it returns the module's stored config, so repeated gets yield
      // the same object.
      super("@javax.inject.Named(value=rule_config)/com.lorrevel.cams.db.entity.RuleConfig", false, "com.lorrevel.cams.rule.RuleFactoryConfigModule", "getrule_config");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public RuleConfig get() {
      return module.getrule_config();
    }
  }

  /**
   * A {@code Binding<ExecutorService>} which implements
   * {@link javax.inject.Provider}, but does not depend on
   * parameters to its constructor from {@link dagger.Provides}-annotated
   * methods on its owning module.
   *
   * @see RuleFactoryConfigModule#getaction_pool
   */
  public static final class Getaction_poolProvidesAdapter extends ProvidesBinding<ExecutorService>
      implements Provider<ExecutorService> {
    private final RuleFactoryConfigModule module;

    public Getaction_poolProvidesAdapter(RuleFactoryConfigModule module) {
      // Returns the pool handed to the module, so every action of this rule shares it.
      super("@javax.inject.Named(value=action_pool)/java.util.concurrent.ExecutorService", false, "com.lorrevel.cams.rule.RuleFactoryConfigModule", "getaction_pool");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ExecutorService get() {
      return module.getaction_pool();
    }
  }

  /**
   * A {@code Binding<Class>} which implements
   * {@link javax.inject.Provider}, but does not depend on
   * parameters to its constructor from {@link dagger.Provides}-annotated
   * methods on its owning module.
   *
   * @see RuleFactoryConfigModule#gettrigger_class
   */
  public static final class Gettrigger_classProvidesAdapter extends ProvidesBinding<Class>
      implements Provider<Class> {
    private final RuleFactoryConfigModule module;

    public Gettrigger_classProvidesAdapter(RuleFactoryConfigModule module) {
      // The class supplied here is what the rule constructor checks against SystemEvent.
      super("@javax.inject.Named(value=trigger_class)/java.lang.Class", false, "com.lorrevel.cams.rule.RuleFactoryConfigModule", "gettrigger_class");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Class get() {
      return module.gettrigger_class();
    }
  }
}
