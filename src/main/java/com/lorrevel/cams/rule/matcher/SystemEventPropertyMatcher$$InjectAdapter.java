package com.lorrevel.cams.rule.matcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.UUID;

import javax.inject.Provider;

import org.json.JSONObject;

/**
 * A <code>Binding<SystemEventPropertyMatcher></code> implementation which satisfies
 * JIT bindings for types with {@literal @}Inject annotated constructors or
 * parameters.
 */
public final class SystemEventPropertyMatcher$$InjectAdapter extends Binding<SystemEventPropertyMatcher> implements Provider<SystemEventPropertyMatcher> {
  private Binding<Set<UUID>> domains;
  private Binding<JSONObject> cfg;
  private Binding<Class> trigger_class;

  /**
   * Keys are built from the class name. The false flag means each get() creates a fresh matcher
   * rather than reusing one.
   */
  public SystemEventPropertyMatcher$$InjectAdapter() {
    super("com.lorrevel.cams.rule.matcher.SystemEventPropertyMatcher", "members/com.lorrevel.cams.rule.matcher.SystemEventPropertyMatcher", false, SystemEventPropertyMatcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key pairs a @Named qualifier with the parameter type. The domains key includes the
    // generic type Set<UUID>, so a binding for a raw Set does not satisfy it.
    domains = (Binding<Set<UUID>>) linker.requestBinding("@javax.inject.Named(value=domains)/java.util.Set<java.util.UUID>", SystemEventPropertyMatcher.class, getClass().getClassLoader());
    cfg = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=matcher_config)/org.json.JSONObject", SystemEventPropertyMatcher.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", SystemEventPropertyMatcher.class, getClass().getClassLoader());
  }

  /**
   * Collects the bindings this binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // No MatcherFactory is listed, since this matcher builds no sub-matchers.
    getBindings.add(domains);
    getBindings.add(cfg);
    getBindings.add(trigger_class);
  }

  /**
   * Returns a fully-injected instance of this binding's type.
   */
  @Override
  public SystemEventPropertyMatcher get() {
    // Arguments follow the constructor order: domains, config, trigger class.
    SystemEventPropertyMatcher result = new SystemEventPropertyMatcher(domains.get(), cfg.get(), trigger_class.get());
    return result;
  }

}
