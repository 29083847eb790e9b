/*
 * Dagger binding that creates a new AnyExternalTriggerMatcher for each get call. It passes in the
 * class bound under the name trigger_class, and attach must run before get to resolve that
 * binding.
 */
package com.lorrevel.cams.rule.matcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject} constructors
 */
public final class AnyExternalTriggerMatcher$$InjectAdapter extends Binding<AnyExternalTriggerMatcher>
    implements Provider<AnyExternalTriggerMatcher> {
  private Binding<Class> trigger_class;

  public AnyExternalTriggerMatcher$$InjectAdapter() {
    // With the singleton flag false, the graph keeps no instance. Each get calls the constructor,
    // which throws when the bound class is not a SystemEvent type.
    super("com.lorrevel.cams.rule.matcher.AnyExternalTriggerMatcher", "members/com.lorrevel.cams.rule.matcher.AnyExternalTriggerMatcher", false, AnyExternalTriggerMatcher.class);
  }

  @Override public void attach(Linker linker) {
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", AnyExternalTriggerMatcher.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trigger_class);
  }

  @Override public AnyExternalTriggerMatcher get() {
    AnyExternalTriggerMatcher result = new AnyExternalTriggerMatcher(trigger_class.get());
    return result;
  }

}
