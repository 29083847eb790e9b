package com.lorrevel.cams.rule.matcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.UUID;

import javax.inject.Provider;

import org.json.JSONObject;

/**
 * A <code>Binding<NotMatcher></code> implementation which satisfies
 * JIT bindings for types with {@literal @}Inject annotated constructors or
 * parameters.
 */
public final class NotMatcher$$InjectAdapter extends Binding<NotMatcher> implements Provider<NotMatcher> {
  private Binding<MatcherFactory> factory;
  private Binding<Set<UUID>> domains;
  private Binding<JSONObject> cfg;
  private Binding<Class> trigger_class;

  /**
   * The provide key is the class name and the members key is the "members/" prefixed name. The
   * false flag marks the binding as not a singleton, so each get() builds a new matcher.
   */
  public NotMatcher$$InjectAdapter() {
    super("com.lorrevel.cams.rule.matcher.NotMatcher", "members/com.lorrevel.cams.rule.matcher.NotMatcher", false, NotMatcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key must match the constructor parameter's qualifier exactly: the @Named value plus the
    // type as spelled here. Renaming a @Named value in NotMatcher without changing it here leaves
    // that binding unresolved.
    factory = (Binding<MatcherFactory>) linker.requestBinding("com.lorrevel.cams.rule.matcher.MatcherFactory", NotMatcher.class, getClass().getClassLoader());
    domains = (Binding<Set<UUID>>) linker.requestBinding("@javax.inject.Named(value=domains)/java.util.Set<java.util.UUID>", NotMatcher.class, getClass().getClassLoader());
    cfg = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=matcher_config)/org.json.JSONObject", NotMatcher.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", NotMatcher.class, getClass().getClassLoader());
  }

  /**
   * Collects the bindings this binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are listed. NotMatcher has no injected fields or supertype
    // members, so injectMembersBindings is left untouched.
    getBindings.add(factory);
    getBindings.add(domains);
    getBindings.add(cfg);
    getBindings.add(trigger_class);
  }

  /**
   * Returns a fully-injected instance of this binding's type.
   */
  @Override
  public NotMatcher get() {
    // Arguments follow the constructor order: factory, domains, config, trigger class.
    NotMatcher result = new NotMatcher(factory.get(), domains.get(), cfg.get(), trigger_class.get());
    return result;
  }

}
