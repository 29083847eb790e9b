package com.lorrevel.cams.rule.matcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import org.json.JSONObject;

/**
 * A <code>Binding<NotificationRuleMatcher></code> implementation which satisfies
 * JIT bindings for types with {@literal @}Inject annotated constructors or
 * parameters.
 */
public final class NotificationRuleMatcher$$InjectAdapter extends Binding<NotificationRuleMatcher> implements Provider<NotificationRuleMatcher> {
  private Binding<JSONObject> config;
  private Binding<Class> trigger_class;

  /**
   * Not a singleton: each get() builds a new matcher from the config and trigger class bound at
   * that moment.
   */
  public NotificationRuleMatcher$$InjectAdapter() {
    super("com.lorrevel.cams.rule.matcher.NotificationRuleMatcher", "members/com.lorrevel.cams.rule.matcher.NotificationRuleMatcher", false, NotificationRuleMatcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // These key strings carry the constructor's @Named qualifiers. They must change together with
    // the annotations, or linking fails.
    config = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=matcher_config)/org.json.JSONObject", NotificationRuleMatcher.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", NotificationRuleMatcher.class, getClass().getClassLoader());
  }

  /**
   * Collects the bindings this binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(config);
    getBindings.add(trigger_class);
  }

  /**
   * Returns a fully-injected instance of this binding's type.
   */
  @Override
  public NotificationRuleMatcher get() {
    // Arguments follow the constructor order, config before trigger class. The constructor's
    // IllegalArgumentException for a bad trigger class or config passes straight out of get().
    NotificationRuleMatcher result = new NotificationRuleMatcher(config.get(), trigger_class.get());
    return result;
  }

}
