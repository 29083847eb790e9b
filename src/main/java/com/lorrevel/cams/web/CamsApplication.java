/*
 * Jersey application that registers the REST resources, SSE support, JSON mapping, authentication
 * and permission filtering, and a response filter. HK2 binders then make several things injectable
 * into resources: a JWTValidator built from the public key, the current request's JwtClaims and
 * Boolean permission flag, the server settings, the shared Dagger ObjectGraph and a cleanup Timer.
 * The claims and permission values come from request properties that something earlier in the
 * request must set; until then they are null. Resources such as CommandResource and
 * MaintenanceResource use the ObjectGraph to pull Dagger-managed objects into the Jersey world.
 */
package com.lorrevel.cams.web;

import com.lorrevel.cams.CamsModule;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.lorrevel.utils.rest.filters.NoJWTAuthProvider;
import com.lorrevel.utils.rest.filters.RequiresPermissionFilter;
import com.lorrevel.utils.rest.providers.JacksonObjectMapperProvider;
import com.lorrevel.utils.security.JWTValidator;

import dagger.ObjectGraph;

import java.security.interfaces.RSAPublicKey;
import java.util.Timer;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.sse.SseFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.jose4j.jwt.JwtClaims;

public class CamsApplication extends ResourceConfig
{
  /**
   * provide reads the "jwt_claims" request property. It returns null if the property is absent and
   * throws ClassCastException if it holds another type.
   */
  static class JwtClaimsFactory implements Factory<JwtClaims>
  {
    private final ContainerRequestContext context;

    @Inject
    public JwtClaimsFactory( ContainerRequestContext context )
    {
      this.context = context;
    }

    @Override
    public JwtClaims provide()
    {
      return (JwtClaims) context.getProperty( "jwt_claims" );
    }

    @Override
    public void dispose( JwtClaims t )
    {
    }
  }

  /**
   * Bound to Boolean, so every Boolean injected through HK2 in this application resolves to the
   * request's "hasPermissions" property.
   */
  static class PermissionFactory implements Factory<Boolean>
  {
    private final ContainerRequestContext context;

    @Inject
    public PermissionFactory( ContainerRequestContext context )
    {
      this.context = context;
    }

    @Override
    public Boolean provide()
    {
      return (Boolean) context.getProperty( "hasPermissions" );
    }

    @Override
    public void dispose( Boolean t )
    {
    }
  }

  /**
   * Calls the supplier each time HK2 asks for a value, so changes behind the supplier reach later
   * lookups.
   */
  private class SupplierFactory<T> implements Factory<T>
  {
    private Supplier<T> supplier;

    public SupplierFactory( Supplier<T> supplier )
    {
      this.supplier = supplier;
    }

    @Override
    public T provide()
    {
      return supplier.get();
    }

    @Override
    public void dispose( T instance )
    {
    }
  }

  /**
   * Always hands out the same graph that was passed to the constructor.
   */
  private class DaggerInjectorFactory implements Factory<ObjectGraph>
  {

    @Override
    public ObjectGraph provide()
    {
      return global_deps;
    }

    @Override
    public void dispose( ObjectGraph instance )
    {
    }
  }

  /**
   * Dagger graph that holds the application's shared services.
   */
  private final ObjectGraph global_deps;
  
  /**
   * Only stored and returned here; nothing in this class reads it.
   */
  private CamsModule module;

  private Timer deleteOldEntriesTimer;
  
  public CamsApplication( final ObjectGraph global_deps,
    final RSAPublicKey public_key, final Supplier<EdgeVisServerSettings> edgeVisServerSettings )
  {
    this.global_deps = global_deps;
    
    // One timer per application, bound below as an instance so every MaintenanceResource shares
    // it. Its background thread is a daemon, so it does not keep the JVM alive.
    this.deleteOldEntriesTimer = new Timer( true );
    
    register( NotificationsResource.class );
    register( SystemEventResource.class );
    register( CommandResource.class );
    register( RuleResource.class );
    register( MaintenanceResource.class );
    registerClasses( SseFeature.class );
    register( JacksonObjectMapperProvider.class );
    register( NoJWTAuthProvider.class );
    register( RequiresPermissionFilter.class );
    register( new AbstractBinder()
    {
      @Override
      protected void configure()
      {
        // A single validator instance, built once from the key, serves all requests.
        bind( new JWTValidator( public_key ) ).to( JWTValidator.class );
      }
    } );
    register( new AbstractBinder()
    {
      @Override
      protected void configure()
      {
        // Bound by class, so HK2 builds the factory and injects the current request context into
        // it.
        bindFactory( JwtClaimsFactory.class ).to( JwtClaims.class );
      }
    } );
    register( new AbstractBinder()
    {
      @Override
      protected void configure()
      {
        bindFactory( PermissionFactory.class ).to( Boolean.class );
      }
    } );
    register( new AbstractBinder()
    {
      @Override
      protected void configure()
      {
        // The diamond takes EdgeVisServerSettings as its type argument from the supplier.
        bindFactory( new SupplierFactory<>( edgeVisServerSettings ) ).to( EdgeVisServerSettings.class );
      }
    } );
    register( new AbstractBinder()
    {
      @Override
      protected void configure()
      {
        bindFactory( new DaggerInjectorFactory() ).to( ObjectGraph.class );
      }
    } );
    register( new AbstractBinder()
    {
      @Override
      protected void configure()
      {
        bind( deleteOldEntriesTimer ).to( Timer.class );
      }
    } );
    // The cast lets Jersey see the lambda as a ContainerResponseFilter.
    register( (ContainerResponseFilter) ( ContainerRequestContext requestContext,
      ContainerResponseContext responseContext ) ->
      {
        // GET responses must not be cached by clients
        if ( requestContext.getMethod().equals( "GET" ) )
        {
          responseContext.getHeaders().add(
            "Cache-Control", "no-cache, no-store, must-revalidate" );
        }
      } );
  }

  public void setModule( CamsModule module )
  {
    this.module = module;
  }

  public CamsModule getModule()
  {
    return this.module;
  }
}
