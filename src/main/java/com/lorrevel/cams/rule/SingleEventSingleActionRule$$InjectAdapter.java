/*
 * Dagger binding that builds SingleEventSingleActionRule instances: attach resolves one binding
 * per constructor argument through the Linker, getDependencies reports them so the graph can link
 * them, and get constructs a rule from their values and then applies the member injection declared
 * on Rule. attach must run before get or injectMembers, since both dereference the bindings it
 * fills in.
 */
package com.lorrevel.cams.rule;

import com.lorrevel.cams.action.ActionFactory;
import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.rule.matcher.MatcherFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class SingleEventSingleActionRule$$InjectAdapter extends Binding<SingleEventSingleActionRule> implements Provider<SingleEventSingleActionRule>, MembersInjector<SingleEventSingleActionRule> {
  private Binding<ObjectMapper> om;
  private Binding<MatcherFactory> matcher_factory;
  private Binding<ActionFactory> action_factory;
  private Binding<RuleConfig> cfg;
  private Binding<ExecutorService> action_pool;
  private Binding<Class> trigger_class;
  private Binding<Rule> supertype;

  public SingleEventSingleActionRule$$InjectAdapter() {
    // The provide key and members key identify this binding in the graph; false marks it as not a
    // singleton, so every get call builds a fresh rule.
    super("com.lorrevel.cams.rule.SingleEventSingleActionRule", "members/com.lorrevel.cams.rule.SingleEventSingleActionRule", false, SingleEventSingleActionRule.class);
  }

  @Override
  public void attach(Linker linker) {
    om = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SingleEventSingleActionRule.class, getClass().getClassLoader());
    matcher_factory = (Binding<MatcherFactory>) linker.requestBinding("com.lorrevel.cams.rule.matcher.MatcherFactory", SingleEventSingleActionRule.class, getClass().getClassLoader());
    action_factory = (Binding<ActionFactory>) linker.requestBinding("com.lorrevel.cams.action.ActionFactory", SingleEventSingleActionRule.class, getClass().getClassLoader());
    // Qualified keys carry the @Named value, so these three resolve only against providers bound
    // under the same names.
    cfg = (Binding<RuleConfig>) linker.requestBinding("@javax.inject.Named(value=rule_config)/com.lorrevel.cams.db.entity.RuleConfig", SingleEventSingleActionRule.class, getClass().getClassLoader());
    action_pool = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=action_pool)/java.util.concurrent.ExecutorService", SingleEventSingleActionRule.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", SingleEventSingleActionRule.class, getClass().getClassLoader());
    // Requests members injection for the Rule superclass; false lets Rule have no injectable
    // members, and true marks the request as a library binding.
    supertype = (Binding<Rule>) linker.requestBinding("members/com.lorrevel.cams.rule.Rule", SingleEventSingleActionRule.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(om);
    getBindings.add(matcher_factory);
    getBindings.add(action_factory);
    getBindings.add(cfg);
    getBindings.add(action_pool);
    getBindings.add(trigger_class);
    // The superclass binding goes in the members set because it is applied to an existing object
    // rather than used to obtain one.
    injectMembersBindings.add(supertype);
  }

  @Override
  public SingleEventSingleActionRule get() {
    SingleEventSingleActionRule result = new SingleEventSingleActionRule(om.get(), matcher_factory.get(), action_factory.get(), cfg.get(), action_pool.get(), trigger_class.get());
    // Member injection follows construction, so fields injected into Rule are still unset while
    // the constructor runs.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SingleEventSingleActionRule object) {
    supertype.injectMembers(object);
  }

}
