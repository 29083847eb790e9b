package com.lorrevel.cams.rule.matcher;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.UUID;

import javax.inject.Provider;

import org.json.JSONObject;

/**
 * A <code>Binding<OrMatcher></code> implementation which satisfies
 * JIT bindings for types with {@literal @}Inject annotated constructors or
 * parameters.
 */
public final class OrMatcher$$InjectAdapter extends Binding<OrMatcher> implements Provider<OrMatcher>, MembersInjector<OrMatcher> {
  private Binding<MatcherFactory> factory;
  private Binding<Set<UUID>> domains;
  private Binding<JSONObject> cfg;
  private Binding<Class> trigger_class;
  private Binding<MultipleMatchers> supertype;

  public OrMatcher$$InjectAdapter() {
    super("com.lorrevel.cams.rule.matcher.OrMatcher", "members/com.lorrevel.cams.rule.matcher.OrMatcher", false, OrMatcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    factory = (Binding<MatcherFactory>) linker.requestBinding("com.lorrevel.cams.rule.matcher.MatcherFactory", OrMatcher.class, getClass().getClassLoader());
    domains = (Binding<Set<UUID>>) linker.requestBinding("@javax.inject.Named(value=domains)/java.util.Set<java.util.UUID>", OrMatcher.class, getClass().getClassLoader());
    cfg = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=matcher_config)/org.json.JSONObject", OrMatcher.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", OrMatcher.class, getClass().getClassLoader());
    // Unlike the other keys, this one uses the "members/" prefix. It therefore resolves to
    // injection of MultipleMatchers' fields, not to construction of one.
    supertype = (Binding<MultipleMatchers>) linker.requestBinding("members/com.lorrevel.cams.rule.matcher.MultipleMatchers", OrMatcher.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Collects the bindings this binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(factory);
    getBindings.add(domains);
    getBindings.add(cfg);
    getBindings.add(trigger_class);
    // Listed under members bindings rather than get bindings, because only injectMembers uses it.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this binding's type.
   */
  @Override
  public OrMatcher get() {
    OrMatcher result = new OrMatcher(factory.get(), domains.get(), cfg.get(), trigger_class.get());
    // Members are injected after the constructor returns. Fields set this way are not yet
    // available inside the OrMatcher or MultipleMatchers constructors.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}Inject annotated fields in the given instance,
   * corresponding to the constructor used to create the instance for
   * {@link Provider#get}.
   */
  @Override
  public void injectMembers(OrMatcher object) {
    // Delegates to the superclass members binding; OrMatcher adds no injected fields of its own.
    supertype.injectMembers(object);
  }

}
