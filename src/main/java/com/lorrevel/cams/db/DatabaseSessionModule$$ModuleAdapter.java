/*
 * Registers DatabaseSessionModule with Dagger's runtime. INJECTS names the keys the module may
 * serve, and getBindings adds one EntityManager binding whose get() calls the module's
 * getDatabaseConnection. That binding keeps the module instance given to getBindings, so each
 * lookup reaches that module's cached proxy rather than building a new EntityManager.
 */
package com.lorrevel.cams.db;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;
import javax.persistence.EntityManager;

/**
 * A manifest of {@code @Provides} methods for DatabaseSessionModule.
 */
public final class DatabaseSessionModule$$ModuleAdapter extends ModuleAdapter<DatabaseSessionModule> {
  /**
   * Keys use Dagger's string form: a bare type name is a provided type, and the members/ prefix
   * marks a class whose fields get injected.
   */
  private static final String[] INJECTS = { "javax.persistence.EntityManager", "members/com.lorrevel.cams.db.SystemEventAccess", "members/com.lorrevel.cams.db.RuleAccess", "members/com.lorrevel.cams.db.NotificationsAccess", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public DatabaseSessionModule$$ModuleAdapter() {
    super(DatabaseSessionModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override public void getBindings(BindingsGroup map, DatabaseSessionModule module) {
    // This key is the same string the adapter passes to its own super call, and it matches the
    // EntityManager entry in INJECTS.
    map.contributeProvidesBinding("javax.persistence.EntityManager", new GetDatabaseConnectionProvidesAdapter(module));
  }

  /**
   * A {@code Binding<EntityManager>} implementation which satisfies
   * Dagger's infrastructure requirements including:
   * <ul>
   * <li>Injecting the Module's dependencies</li>
   * <li>Call the correct {@code @Provides} method</li>
   * </ul>
   */
  public static final class GetDatabaseConnectionProvidesAdapter extends ProvidesBinding<EntityManager>
      implements Provider<EntityManager> {
    private final DatabaseSessionModule module;

    public GetDatabaseConnectionProvidesAdapter(DatabaseSessionModule module) {
      super("javax.persistence.EntityManager", false, /*module=*/"com.lorrevel.cams.db.DatabaseSessionModule",/*method=*/"getDatabaseConnection");
      this.module = module;
      setLibrary(false);
    }

    @Override public EntityManager get() {
      // Hands each request to the module, so reuse and lifetime follow getDatabaseConnection and
      // close there.
      return module.getDatabaseConnection();
    }
  }
}
