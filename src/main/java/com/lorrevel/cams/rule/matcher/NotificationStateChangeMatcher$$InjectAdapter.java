package com.lorrevel.cams.rule.matcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import org.json.JSONObject;

/**
 * A <code>Binding<NotificationStateChangeMatcher></code> implementation which satisfies
 * JIT bindings for types with {@literal @}Inject annotated constructors or
 * parameters.
 */
public final class NotificationStateChangeMatcher$$InjectAdapter extends Binding<NotificationStateChangeMatcher> implements Provider<NotificationStateChangeMatcher> {
  private Binding<JSONObject> config;
  private Binding<Class> trigger_class;

  /**
   * Both keys derive from the class name. The false flag means a new matcher is built on every
   * get().
   */
  public NotificationStateChangeMatcher$$InjectAdapter() {
    super("com.lorrevel.cams.rule.matcher.NotificationStateChangeMatcher", "members/com.lorrevel.cams.rule.matcher.NotificationStateChangeMatcher", false, NotificationStateChangeMatcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Requests the two qualified bindings the constructor needs. The key text must match the
    // @Named values "matcher_config" and "trigger_class".
    config = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=matcher_config)/org.json.JSONObject", NotificationStateChangeMatcher.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", NotificationStateChangeMatcher.class, getClass().getClassLoader());
  }

  /**
   * Collects the bindings this binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reporting both bindings lets the linker resolve them before get() is first called.
    getBindings.add(config);
    getBindings.add(trigger_class);
  }

  /**
   * Returns a fully-injected instance of this binding's type.
   */
  @Override
  public NotificationStateChangeMatcher get() {
    // Validation errors from the constructor are not caught here.
    NotificationStateChangeMatcher result = new NotificationStateChangeMatcher(config.get(), trigger_class.get());
    return result;
  }

}
