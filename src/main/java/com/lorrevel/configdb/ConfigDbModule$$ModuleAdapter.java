/*
 * Registers ConfigDbModule's four provider methods with Dagger under the type-name keys that
 * injection points look up. Each adapter simply calls the matching module method on the instance
 * passed to getBindings. Its lists and flags mirror the @Module annotation, so renaming, adding or
 * removing a provider in the module needs the same change here.
 */
package com.lorrevel.configdb;

import com.codahale.metrics.MetricRegistry;
import com.lorrevel.configdb.model.UUIDGenerator;

import dagger.ObjectGraph;
import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;
import javax.sql.DataSource;

public final class ConfigDbModule$$ModuleAdapter extends ModuleAdapter<ConfigDbModule> {
  private static final String[] INJECTS = { "members/com.lorrevel.configdb.resource.ConfigDbApplication", "members/com.lorrevel.configdb.repository.DatabaseRepositoryModule" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ConfigDbModule$$ModuleAdapter() {
    // The arguments after the lists are overrides false, complete true and library true, matching
    // the @Module settings.
    super(ConfigDbModule.class, INJECTS, (Class[]) STATIC_INJECTIONS, false, (Class[]) INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup map, ConfigDbModule module) {
    map.contributeProvidesBinding("dagger.ObjectGraph", new GetGlobalDepsProvidesAdapter(module));
    map.contributeProvidesBinding("javax.sql.DataSource", new ProvidesDataSourceProvidesAdapter(module));
    map.contributeProvidesBinding("com.codahale.metrics.MetricRegistry", new GetMetricRegistryProvidesAdapter(module));
    map.contributeProvidesBinding("com.lorrevel.configdb.model.UUIDGenerator", new ProvidesVersionGeneratorProvidesAdapter(module));
  }

  public static final class GetGlobalDepsProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ConfigDbModule module;

    public GetGlobalDepsProvidesAdapter(ConfigDbModule module) {
      // The false flag leaves the binding unscoped, so every lookup calls getGlobalDeps again and
      // sees the graph that was set after creation.
      super("dagger.ObjectGraph", false, "com.lorrevel.configdb.ConfigDbModule", "getGlobalDeps");
      this.module = module;
      // Marking a binding as library keeps Dagger from reporting it when nothing injects it.
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      return module.getGlobalDeps();
    }
  }

  public static final class ProvidesDataSourceProvidesAdapter extends ProvidesBinding<DataSource> implements Provider<DataSource> {
    private final ConfigDbModule module;

    public ProvidesDataSourceProvidesAdapter(ConfigDbModule module) {
      // This binding is also unscoped, though the module returns the same pool object on each
      // call.
      super("javax.sql.DataSource", false, "com.lorrevel.configdb.ConfigDbModule", "providesDataSource");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public DataSource get() {
      return module.providesDataSource();
    }
  }

  public static final class GetMetricRegistryProvidesAdapter extends ProvidesBinding<MetricRegistry> implements Provider<MetricRegistry> {
    private final ConfigDbModule module;

    public GetMetricRegistryProvidesAdapter(ConfigDbModule module) {
      super("com.codahale.metrics.MetricRegistry", true, "com.lorrevel.configdb.ConfigDbModule", "getMetricRegistry");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MetricRegistry get() {
      return module.getMetricRegistry();
    }
  }

  public static final class ProvidesVersionGeneratorProvidesAdapter extends ProvidesBinding<UUIDGenerator> implements Provider<UUIDGenerator> {
    private final ConfigDbModule module;

    public ProvidesVersionGeneratorProvidesAdapter(ConfigDbModule module) {
      // The true flag makes Dagger keep the first UUIDGenerator. Although the module method builds
      // a new one per call, the graph shares one instance.
      super("com.lorrevel.configdb.model.UUIDGenerator", true, "com.lorrevel.configdb.ConfigDbModule", "providesVersionGenerator");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public UUIDGenerator get() {
      return module.providesVersionGenerator();
    }
  }
}
