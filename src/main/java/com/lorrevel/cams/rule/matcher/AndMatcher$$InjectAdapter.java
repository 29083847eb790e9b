/*
 * Dagger binding that constructs an AndMatcher from four graph bindings and then runs member
 * injection for its MultipleMatchers superclass. attach must run first to fill the binding fields.
 * getDependencies keeps the constructor's bindings apart from the superclass's members binding,
 * and get calls injectMembers on each new instance before returning it.
 */
package com.lorrevel.cams.rule.matcher;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.UUID;

import javax.inject.Provider;

import org.json.JSONObject;

/**
 * A binding for {@code @Inject} constructors and members
 */
public final class AndMatcher$$InjectAdapter extends Binding<AndMatcher> implements Provider<AndMatcher>, MembersInjector<AndMatcher> {
  private Binding<MatcherFactory> factory;
  private Binding<Set<UUID>> domains;
  private Binding<JSONObject> cfg;
  private Binding<Class> trigger_class;
  private Binding<MultipleMatchers> supertype;

  public AndMatcher$$InjectAdapter() {
    // The singleton flag is false, so the graph never reuses an instance and each get builds a
    // fresh matcher with its own sub-matchers.
    super("com.lorrevel.cams.rule.matcher.AndMatcher", "members/com.lorrevel.cams.rule.matcher.AndMatcher", false, AndMatcher.class);
  }

  @Override public void attach(Linker linker) {
    factory = (Binding<MatcherFactory>) linker.requestBinding("com.lorrevel.cams.rule.matcher.MatcherFactory", AndMatcher.class, getClass().getClassLoader());
    domains = (Binding<Set<UUID>>) linker.requestBinding("@javax.inject.Named(value=domains)/java.util.Set<java.util.UUID>", AndMatcher.class, getClass().getClassLoader());
    cfg = (Binding<JSONObject>) linker.requestBinding("@javax.inject.Named(value=matcher_config)/org.json.JSONObject", AndMatcher.class, getClass().getClassLoader());
    trigger_class = (Binding<Class>) linker.requestBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", AndMatcher.class, getClass().getClassLoader());
    // The members/ key asks for the superclass's field-injection binding, not a provider. The
    // trailing flags pass false for must-have-injections and true for library.
    supertype = (Binding<MultipleMatchers>) linker.requestBinding("members/com.lorrevel.cams.rule.matcher.MultipleMatchers", AndMatcher.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(factory);
    getBindings.add(domains);
    getBindings.add(cfg);
    getBindings.add(trigger_class);
    injectMembersBindings.add(supertype);
  }

  @Override public AndMatcher get() {
    // The config bound as matcher_config reaches the MultipleMatchers constructor, which builds
    // every sub-matcher before member injection runs.
    AndMatcher result = new AndMatcher(factory.get(), domains.get(), cfg.get(), trigger_class.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AndMatcher object) {
    supertype.injectMembers(object);
  }

}
