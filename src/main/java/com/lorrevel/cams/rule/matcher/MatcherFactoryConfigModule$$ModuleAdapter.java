/*
 * Dagger module adapter for MatcherFactoryConfigModule. It declares which matcher classes the
 * module may inject, and getBindings registers three provider bindings keyed by qualifier name.
 * Each nested adapter holds the module instance and forwards get to the matching getter, so every
 * injection of domains, matcher_config or trigger_class returns the values passed to that module's
 * constructor.
 */
package com.lorrevel.cams.rule.matcher;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.UUID;

import javax.inject.Provider;

import org.json.JSONObject;

public final class MatcherFactoryConfigModule$$ModuleAdapter
    extends ModuleAdapter<MatcherFactoryConfigModule> {
  /**
   * Members keys for the seven matcher classes listed in the module's injects. The graph treats
   * these classes as its entry points.
   */
  private static final String[] INJECTS = { "members/com.lorrevel.cams.rule.matcher.AndMatcher", "members/com.lorrevel.cams.rule.matcher.AnyExternalTriggerMatcher", "members/com.lorrevel.cams.rule.matcher.NotificationRuleMatcher", "members/com.lorrevel.cams.rule.matcher.NotificationStateChangeMatcher", "members/com.lorrevel.cams.rule.matcher.NotMatcher", "members/com.lorrevel.cams.rule.matcher.OrMatcher", "members/com.lorrevel.cams.rule.matcher.SystemEventPropertyMatcher", };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = { };

  public MatcherFactoryConfigModule$$ModuleAdapter() {
    // The flags, in order, mark the module as not overriding, as complete, and as not a library.
    // It has no static injections and no includes.
    super(MatcherFactoryConfigModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup map, MatcherFactoryConfigModule module) {
    // These key strings match the requests that the inject adapters build, such as the
    // matcher_config key in AndMatcher's attach, so those requests resolve to this module.
    map.contributeProvidesBinding("@javax.inject.Named(value=domains)/java.util.Set<java.util.UUID>", new GetdomainsProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=matcher_config)/org.json.JSONObject", new Getmatcher_configProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=trigger_class)/java.lang.Class", new Gettrigger_classProvidesAdapter(module));
  }

  public static final class GetdomainsProvidesAdapter extends ProvidesBinding<Set<UUID>>
      implements Provider<Set<UUID>> {
    private final MatcherFactoryConfigModule module;

    public GetdomainsProvidesAdapter(MatcherFactoryConfigModule module) {
      // The false flag leaves the binding unscoped, so get calls the module getter each time. The
      // last two arguments name the source module class and method.
      super("@javax.inject.Named(value=domains)/java.util.Set<java.util.UUID>", false, "com.lorrevel.cams.rule.matcher.MatcherFactoryConfigModule", "getdomains");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Set<UUID> get() {
      return module.getdomains();
    }
  }

  public static final class Getmatcher_configProvidesAdapter extends ProvidesBinding<JSONObject>
      implements Provider<JSONObject> {
    private final MatcherFactoryConfigModule module;

    public Getmatcher_configProvidesAdapter(MatcherFactoryConfigModule module) {
      super("@javax.inject.Named(value=matcher_config)/org.json.JSONObject", false, "com.lorrevel.cams.rule.matcher.MatcherFactoryConfigModule", "getmatcher_config");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public JSONObject get() {
      return module.getmatcher_config();
    }
  }

  public static final class Gettrigger_classProvidesAdapter extends ProvidesBinding<Class>
      implements Provider<Class> {
    private final MatcherFactoryConfigModule module;

    public Gettrigger_classProvidesAdapter(MatcherFactoryConfigModule module) {
      super("@javax.inject.Named(value=trigger_class)/java.lang.Class", false, "com.lorrevel.cams.rule.matcher.MatcherFactoryConfigModule", "gettrigger_class");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Class get() {
      // Returns the raw Class from the module, which matchers use to reject triggers of other
      // types.
      return module.gettrigger_class();
    }
  }
}
