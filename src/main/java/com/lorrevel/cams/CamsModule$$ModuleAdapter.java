/*
 * Registers each provider method of CamsModule with Dagger's binding group under a string key that
 * encodes the qualifier and the type. getBindings adds one ProvidesBinding per provider. Each
 * binding keeps the module instance it was built with, and its get() calls the matching module
 * method, so a lookup sees the module's field values at that moment. Only the ObjectMapper and
 * MetricRegistry bindings are flagged as singletons; the others call through to the module on
 * every request.
 */
package com.lorrevel.cams;

import com.codahale.metrics.MetricRegistry;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.ObjectGraph;
import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.function.Supplier;

import javax.inject.Provider;
import javax.persistence.EntityManagerFactory;

public final class CamsModule$$ModuleAdapter extends ModuleAdapter<CamsModule> {
  private static final String[] INJECTS = { "members/com.lorrevel.cams.rule.engine.NotificationSource", "members/com.lorrevel.cams.web.NotificationsBroadcaster", "members/com.lorrevel.cams.rule.engine.SystemEventSource", "members/com.lorrevel.cams.web.CommandBroadcaster", "members/com.lorrevel.cams.web.CamsApplication", "members/com.lorrevel.cams.rule.engine.RuleEngine", "members/com.lorrevel.cams.db.DatabaseSessionModule", "members/com.fasterxml.jackson.databind.ObjectMapper", };
  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {  };
  private static final Class<?>[] INCLUDES = new Class<?>[] {  };

  public CamsModule$$ModuleAdapter() {
    // The two empty arrays match the @Module annotation, which declares no static injections and
    // no includes; the boolean flags carry the module-level settings, including library = true.
    super(CamsModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup bindings, CamsModule module) {
    // The key string is the only link between an injection point and this provider, so it must
    // match both the key the binding passes to its own super constructor and the key that
    // consumers request.
    bindings.contributeProvidesBinding("javax.persistence.EntityManagerFactory", new GetEntityManagerFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("dagger.ObjectGraph", new GetGlobalDepsProvidesAdapter(module));
    // provideThreadCount returns int, so its key uses the boxed java.lang.Integer type together
    // with the @Named("thread_count") qualifier.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=thread_count)/java.lang.Integer", new ProvideThreadCountProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=server_settings)/java.util.function.Supplier<com.lorrevel.cams.util.EdgeVisServerSettings>", new GetServerSettingsProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=db_api_jwt)/java.lang.String", new GetJwtProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=messaging_server_url_prefix)/java.lang.String", new GetMessagingServerUrlPrefixProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.fasterxml.jackson.databind.ObjectMapper", new GetObjectMapperProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.codahale.metrics.MetricRegistry", new GetMetricRegistryProvidesAdapter(module));
  }

  public static final class GetEntityManagerFactoryProvidesAdapter extends ProvidesBinding<EntityManagerFactory> implements Provider<EntityManagerFactory> {
    private final CamsModule module;

    public GetEntityManagerFactoryProvidesAdapter(CamsModule module) {
      // The second argument is the singleton flag. It is false here, so the graph calls
      // getEntityManagerFactory on every request and picks up a factory that updateJdbcUrls has
      // rebuilt.
      super("javax.persistence.EntityManagerFactory", false, "com.lorrevel.cams.CamsModule", "getEntityManagerFactory");
      this.module = module;
      // Marks the binding as coming from a library module, matching library = true on CamsModule.
      setLibrary(true);
    }

    @Override
    public EntityManagerFactory get() {
      return module.getEntityManagerFactory();
    }
  }

  public static final class GetGlobalDepsProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final CamsModule module;

    public GetGlobalDepsProvidesAdapter(CamsModule module) {
      super("dagger.ObjectGraph", false, "com.lorrevel.cams.CamsModule", "getGlobalDeps");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // Provides null until setGlobalDeps has been called on the module.
      return module.getGlobalDeps();
    }
  }

  public static final class ProvideThreadCountProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final CamsModule module;

    public ProvideThreadCountProvidesAdapter(CamsModule module) {
      super("@javax.inject.Named(value=thread_count)/java.lang.Integer", false, "com.lorrevel.cams.CamsModule", "provideThreadCount");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Integer get() {
      return module.provideThreadCount();
    }
  }

  public static final class GetServerSettingsProvidesAdapter extends ProvidesBinding<Supplier<EdgeVisServerSettings>> implements Provider<Supplier<EdgeVisServerSettings>> {
    private final CamsModule module;

    public GetServerSettingsProvidesAdapter(CamsModule module) {
      super("@javax.inject.Named(value=server_settings)/java.util.function.Supplier<com.lorrevel.cams.util.EdgeVisServerSettings>", false, "com.lorrevel.cams.CamsModule", "getServerSettings");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Supplier<EdgeVisServerSettings> get() {
      return module.getServerSettings();
    }
  }

  public static final class GetJwtProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
    private final CamsModule module;

    public GetJwtProvidesAdapter(CamsModule module) {
      super("@javax.inject.Named(value=db_api_jwt)/java.lang.String", false, "com.lorrevel.cams.CamsModule", "getJwt");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public String get() {
      return module.getJwt();
    }
  }

  public static final class GetMessagingServerUrlPrefixProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
    private final CamsModule module;

    public GetMessagingServerUrlPrefixProvidesAdapter(CamsModule module) {
      super("@javax.inject.Named(value=messaging_server_url_prefix)/java.lang.String", false, "com.lorrevel.cams.CamsModule", "getMessagingServerUrlPrefix");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public String get() {
      return module.getMessagingServerUrlPrefix();
    }
  }

  public static final class GetObjectMapperProvidesAdapter extends ProvidesBinding<ObjectMapper> implements Provider<ObjectMapper> {
    private final CamsModule module;

    public GetObjectMapperProvidesAdapter(CamsModule module) {
      // True marks a singleton, matching @Singleton on getObjectMapper; the module method builds a
      // new mapper on each call, so this flag is what makes the graph share one instance.
      super("com.fasterxml.jackson.databind.ObjectMapper", true, "com.lorrevel.cams.CamsModule", "getObjectMapper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectMapper get() {
      return module.getObjectMapper();
    }
  }

  public static final class GetMetricRegistryProvidesAdapter extends ProvidesBinding<MetricRegistry> implements Provider<MetricRegistry> {
    private final CamsModule module;

    public GetMetricRegistryProvidesAdapter(CamsModule module) {
      // Also a singleton; the module always returns the same registry field, so here the flag only
      // saves repeated calls.
      super("com.codahale.metrics.MetricRegistry", true, "com.lorrevel.cams.CamsModule", "getMetricRegistry");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MetricRegistry get() {
      return module.getMetricRegistry();
    }
  }
}
