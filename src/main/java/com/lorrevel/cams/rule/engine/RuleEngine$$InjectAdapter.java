package com.lorrevel.cams.rule.engine;

import com.lorrevel.cams.rule.RuleFactory;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of the dependencies of {@link RuleEngine}.
 *
 * @see dagger.ObjectGraph
 * @see dagger.Module#injects
 */
public final class RuleEngine$$InjectAdapter extends Binding<RuleEngine> implements Provider<RuleEngine> {
  private Binding<ObjectGraph> global_deps;
  private Binding<SystemEventSource> event_source;
  private Binding<NotificationSource> notification_source;
  private Binding<RuleFactory> rule_factory;
  private Binding<Integer> thread_count;

  public RuleEngine$$InjectAdapter() {
    super("com.lorrevel.cams.rule.engine.RuleEngine", "members/com.lorrevel.cams.rule.engine.RuleEngine", true, RuleEngine.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // These keys must match the bound types exactly. The named int is looked up under its boxed
    // Integer key with the qualifier written out in full.
    global_deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", RuleEngine.class, getClass().getClassLoader());
    event_source = (Binding<SystemEventSource>) linker.requestBinding("com.lorrevel.cams.rule.engine.SystemEventSource", RuleEngine.class, getClass().getClassLoader());
    notification_source = (Binding<NotificationSource>) linker.requestBinding("com.lorrevel.cams.rule.engine.NotificationSource", RuleEngine.class, getClass().getClassLoader());
    rule_factory = (Binding<RuleFactory>) linker.requestBinding("com.lorrevel.cams.rule.RuleFactory", RuleEngine.class, getClass().getClassLoader());
    thread_count = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=thread_count)/java.lang.Integer", RuleEngine.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies for an {@code @Inject}-annotated
   * constructor; unsupported for members injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(global_deps);
    getBindings.add(event_source);
    getBindings.add(notification_source);
    getBindings.add(rule_factory);
    getBindings.add(thread_count);
  }

  /**
   * Returns a fully-injected instance of this binding's type. Only
   * injectable constructor bindings should invoke this method. Other
   * binding types should pass the caller's bindings to {@link #get}.
   */
  @Override
  public RuleEngine get() {
    // The arguments must follow the RuleEngine constructor's parameter order. The Integer binding
    // is unboxed here, so a null value would throw.
    RuleEngine result = new RuleEngine(global_deps.get(), event_source.get(), notification_source.get(), rule_factory.get(), thread_count.get());
    return result;
  }
}
