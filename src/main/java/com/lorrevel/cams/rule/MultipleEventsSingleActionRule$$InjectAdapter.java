/*
 * Lets a Dagger object graph build MultipleEventsSingleActionRule instances. attach resolves one
 * binding per constructor argument by key string, and getDependencies reports them so the graph
 * can check and link them. get calls the constructor with their current values, then injects
 * inherited members through the Rule members binding. attach must run before get or injectMembers,
 * because both read fields that only attach sets.
 */
package com.lorrevel.cams.rule;

import com.lorrevel.cams.action.ActionFactory;
import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.rule.matcher.MatcherFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding}[com.lorrevel.cams.rule.MultipleEventsSingleActionRule] and is
 * used to inject members into instances of {@link com.lorrevel.cams.rule.MultipleEventsSingleActionRule}.
 */
public final class MultipleEventsSingleActionRule$$InjectAdapter extends Binding<MultipleEventsSingleActionRule> implements Provider<MultipleEventsSingleActionRule>, MembersInjector<MultipleEventsSingleActionRule> {
  private Binding<ObjectGraph> global_deps;
  private Binding<ObjectMapper> om;
  private Binding<MatcherFactory> matcher_factory;
  private Binding<ActionFactory> action_factory;
  /**
   * The raw Class type mirrors the raw Class constructor parameter. Its key carries the
   * trigger_class name, so it resolves only where a module provides a Named("trigger_class")
   * Class, as RuleFactoryConfigModule does.
   */
  private Binding<Class> trigger_class;
  private Binding<RuleConfig> cfg;
  private Binding<ExecutorService> action_pool;
  private Binding<Rule> supertype;

  public MultipleEventsSingleActionRule$$InjectAdapter() {
    super("com.lorrevel.cams.rule.MultipleEventsSingleActionRule", "members/com.lorrevel.cams.rule.MultipleEventsSingleActionRule", false, MultipleEventsSingleActionRule.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", MultipleEventsSingleActionRule.class, getClass().getClassLoader());
    om = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", MultipleEventsSingleActionRule.class, getClass().getClassLoader());
    matcher_factory = (Binding<MatcherFactory>) linker.requestBinding("com.lorrevel.cams.rule.matcher.MatcherFactory", MultipleEventsSingleActionRule.class, getClass().getClassLoader());
    action_factory = (Binding<ActionFactory>) linker.requestBinding("com.lorrevel.cams.action.ActionFactory", MultipleEventsSingleActionRule.class, getClass().getClassLoader());
    // Each Named key string must match the Named value on the constructor parameter exactly, or
    // this binding cannot be resolved.
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", MultipleEventsSingleActionRule.class, getClass().getClassLoader());
    cfg = (Binding<RuleConfig>) linker.requestBinding("@javax.inject.Named(value=rule_config)/com.lorrevel.cams.db.entity.RuleConfig", MultipleEventsSingleActionRule.class, getClass().getClassLoader());
    action_pool = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=action_pool)/java.util.concurrent.ExecutorService", MultipleEventsSingleActionRule.class, getClass().getClassLoader());
    // Requests the members binding of Rule, not a provider, so only injection declared on Rule is
    // applied after construction.
    supertype = (Binding<Rule>) linker.requestBinding("members/com.lorrevel.cams.rule.Rule", MultipleEventsSingleActionRule.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(global_deps);
    getBindings.add(om);
    getBindings.add(matcher_factory);
    getBindings.add(action_factory);
    getBindings.add(trigger_class);
    getBindings.add(cfg);
    getBindings.add(action_pool);
    // The Rule binding goes into the members set because injectMembers only uses it to fill an
    // existing object, never to obtain one.
    injectMembersBindings.add(supertype);
  }

  @Override
  public MultipleEventsSingleActionRule get() {
    // Arguments follow the constructor's parameter order. The constructor validates the config,
    // and any IllegalArgumentException it throws propagates out of get.
    MultipleEventsSingleActionRule result = new MultipleEventsSingleActionRule(global_deps.get(), om.get(), matcher_factory.get(), action_factory.get(), trigger_class.get(), cfg.get(), action_pool.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MultipleEventsSingleActionRule object) {
    supertype.injectMembers(object);
  }

}
