/*
 * Builds the Jersey application for ms in one constructor. It sets up the two SMS providers and
 * the e-mail provider from their settings, then gives them, with the metric registry, to resources
 * registered as ready instances. The public key goes into HK2 as a single JWTValidator instance,
 * so anything Jersey builds can have it injected. Every object is created once per application, so
 * all requests share the same providers.
 */
package com.lorrevel.ms;

import com.codahale.metrics.MetricRegistry;
import com.evs.utils.data.objectstore.ObjectStore;
import com.lorrevel.ms.api.email.EmailResource;
import com.lorrevel.ms.api.sms.SMSResource;
import com.lorrevel.ms.api.webhook.WebhookResource;
import com.lorrevel.ms.email.EmailTemplateEngine;
import com.lorrevel.ms.email.JavaMailEmailProvider;
import com.lorrevel.ms.sms.CardboardFishHTTPProvider;
import com.lorrevel.ms.sms.SMSConfig;
import com.lorrevel.ms.sms.SmppProvider;
import com.lorrevel.ms.webhook.WebhookService;
import com.lorrevel.utils.rest.filters.NoJWTAuthProvider;
import com.lorrevel.utils.rest.filters.RequiresPermissionFilter;
import com.lorrevel.utils.rest.providers.JacksonObjectMapperProvider;
import com.lorrevel.utils.security.JWTValidator;

import java.security.interfaces.RSAPublicKey;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The messaging service's start: creates the providers from their settings and registers the SMS,
 * e-mail and webhook resources behind the JWT cookie and permission checks.
 */
public class MsApplication extends ResourceConfig
{
  public MsApplication( final SMSConfig smsConfig, final JavaMailEmailProvider.Config emailConfig,
    final WebhookService.Config webhookConfig, final ObjectStore attachmentObjectStore,
    final RSAPublicKey public_key, final MetricRegistry metricRegistry )
  {
    // Both SMS providers are built and configured on every start, whatever their settings say, and
    // both are passed to SMSResource.
    SmppProvider smppProvider = new SmppProvider();
    smppProvider.setConfig( smsConfig.getSmppConfig() );
    CardboardFishHTTPProvider cardboardFishHTTPProvider = new CardboardFishHTTPProvider();
    cardboardFishHTTPProvider.setConfig( smsConfig.getCardboardFishConfig() );
    // The attachment object store and a new Velocity template engine go into the constructor; the
    // settings are applied afterwards through setConfig.
    JavaMailEmailProvider emailProvider = new JavaMailEmailProvider( attachmentObjectStore, new EmailTemplateEngine() );
    emailProvider.setConfig( emailConfig );

    register( new SMSResource( smppProvider, cardboardFishHTTPProvider, metricRegistry ) );
    register( new EmailResource( emailProvider, metricRegistry ) );
    register( new WebhookResource( new WebhookService( webhookConfig ) ) );
    // These are registered as classes, so Jersey creates them, whereas the resources above are
    // registered as instances already built with their dependencies.
    register( JacksonObjectMapperProvider.class );
    register( NoJWTAuthProvider.class );
    register( RequiresPermissionFilter.class );
    // A binder instance rather than a class, so it can capture the final public_key parameter.
    register( new AbstractBinder()
    {
      @Override
      protected void configure()
      {
        bind( new JWTValidator( public_key ) ).to( JWTValidator.class );
      }
    } );
  }
}
