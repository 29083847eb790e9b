/*
 * Dagger module adapter that describes NotifierFactoryConfigModule to the graph: the four notifier
 * types it may inject, that it has no includes or static injections, and a single provider for the
 * named action_config JSONObject that reads from the module instance.
 */
package com.lorrevel.cams.action.notifier;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import org.json.JSONObject;

/**
 * Dagger adapter for the injections and bindings of {@link NotifierFactoryConfigModule}.
 */
public final class NotifierFactoryConfigModule$$ModuleAdapter extends ModuleAdapter<NotifierFactoryConfigModule> {
  /**
   * Members keys for the four notifiers, in the same order as the module's injects list.
   */
  private static final String[] INJECTS = { "members/com.lorrevel.cams.action.notifier.EmailNotifier", "members/com.lorrevel.cams.action.notifier.SmsNotifier", "members/com.lorrevel.cams.action.notifier.TVINotifier", "members/com.lorrevel.cams.action.notifier.WebhookNotifier", };
  private static final Class<?>[] STATIC_INJECTIONS = {};
  private static final Class<?>[] INCLUDES = {  };

  public NotifierFactoryConfigModule$$ModuleAdapter() {
    // The trailing arguments mark the module as not overriding, complete and not a library.
    super(NotifierFactoryConfigModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true /*complete*/, false /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup bindings, NotifierFactoryConfigModule module) {
    // The key must match the one WebhookNotifier's binding requests, or that notifier cannot be
    // built from the extended graph.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=action_config)/org.json.JSONObject", new Getaction_configProvidesAdapter(module));
  }

  /**
   * A factory for the {@link Provides} method {@link NotifierFactoryConfigModule#getaction_config()}.
   */
  public static final class Getaction_configProvidesAdapter extends ProvidesBinding<JSONObject> implements Provider<JSONObject> {
    private final NotifierFactoryConfigModule module;

    public Getaction_configProvidesAdapter(NotifierFactoryConfigModule module) {
      // Not a singleton, so get runs on each request, yet it returns the same JSONObject the
      // module was built with.
      super("@javax.inject.Named(value=action_config)/org.json.JSONObject", false, "com.lorrevel.cams.action.notifier.NotifierFactoryConfigModule", "getaction_config");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public JSONObject get() {
      return module.getaction_config();
    }
  }
}
