/*
 * Sends each webhook synchronously through one of two java.net.http clients built once in the
 * constructor. One uses the JDK's default TLS set-up and the other a context that checks no
 * certificates; each message's certificateCheck flag picks between them. Both use HTTP/1.1 and the
 * same ten-second limit. Errors never reach the caller, and an interrupt is passed on by restoring
 * the thread's flag.
 */
package com.lorrevel.ms.webhook;

import com.lorrevel.ms.api.webhook.WebhookMessage;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a webhook's content to its url before the request returns. A failed post is logged, not
 * thrown.
 */
public class WebhookService
{
    private static final Logger logger = LoggerFactory.getLogger( WebhookService.class );
    /**
     * Used both as the connect timeout on each client and as the per-request timeout, so no send
     * waits on an unresponsive peer without a bound.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds( 10 );

    /**
     * Carries only the enabled flag; it is stored as given and returned by getConfig.
     */
    public static class Config
    {
        private final boolean enabled;

        public Config( boolean enabled )
        {
            this.enabled = enabled;
        }

        public boolean isEnabled()
        {
            return this.enabled;
        }
    }

    private final Config config;
    private final HttpClient checkingClient;
    private final HttpClient trustingClient;

    public WebhookService( Config config )
    {
        this.config = config;
        // Each HttpClient keeps its own connection pool, so building both once lets repeated calls
        // reuse connections. If trustAll fails, its IllegalStateException escapes here and the
        // service cannot be built.
        this.checkingClient = client( null );
        this.trustingClient = client( trustAll() );
    }

    public Config getConfig()
    {
        return this.config;
    }

    /**
     * A blank content type sends no Content-Type header.
     */
    public void sendMessage( WebhookMessage message )
    {
        try
        {
            // URI.create throws on a malformed or null url, and ofString throws on null content.
            // Both end up in the generic catch and are only logged.
            HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( message.getUrl() ) )
                    .timeout( TIMEOUT )
                    .POST( HttpRequest.BodyPublishers.ofString( message.getContent() ) );
            if ( StringUtils.isNotBlank( message.getContentType() ) )
            {
                request.header( "Content-Type", message.getContentType() );
            }
            // false, including the default for an omitted flag, selects the client built on
            // trustAll.
            HttpClient client = message.isCertificateCheck() ? this.checkingClient : this.trustingClient;
            // The response body is discarded, so only the status code is logged. Any status, 4xx
            // and 5xx included, counts as sent, and nothing is retried.
            HttpResponse<Void> response = client.send( request.build(), HttpResponse.BodyHandlers.discarding() );
            logger.info( "Webhook sent to {}, HTTP status {}", message.getUrl(), response.statusCode() );
        }
        catch ( InterruptedException e )
        {
            // Restores the interrupt flag for the caller instead of logging, and the send is
            // abandoned.
            Thread.currentThread().interrupt();
        }
        catch ( Exception e )
        {
            // The exception is passed as the last argument so SLF4J logs its stack trace.
            logger.warn( "Exception sending webhook to " + message.getUrl(), e );
        }
    }

    /**
     * With a null context the builder keeps the JDK's default SSL set-up.
     */
    private static HttpClient client( SSLContext sslContext )
    {
        HttpClient.Builder builder = HttpClient.newBuilder().version( HttpClient.Version.HTTP_1_1 ).connectTimeout( TIMEOUT );
        return sslContext == null ? builder.build() : builder.sslContext( sslContext ).build();
    }

    /**
     * Accepts any certificate chain for any host name.
     */
    private static SSLContext trustAll()
    {
        try
        {
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( null, new TrustManager[] { new X509ExtendedTrustManager()
            {
                // Being an X509ExtendedTrustManager, it is not wrapped in the host name check.
                @Override
                public void checkClientTrusted( X509Certificate[] chain, String authType, Socket socket )
                {
                }

                @Override
                public void checkServerTrusted( X509Certificate[] chain, String authType, Socket socket )
                {
                }

                @Override
                public void checkClientTrusted( X509Certificate[] chain, String authType, SSLEngine engine )
                {
                }

                @Override
                public void checkServerTrusted( X509Certificate[] chain, String authType, SSLEngine engine )
                {
                }

                @Override
                public void checkClientTrusted( X509Certificate[] chain, String authType )
                {
                }

                @Override
                public void checkServerTrusted( X509Certificate[] chain, String authType )
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            } }, new SecureRandom() );
            return context;
        }
        catch ( Exception e )
        {
            // Any failure to get or initialise the TLS context becomes unchecked, so it surfaces
            // from the constructor.
            throw new IllegalStateException( e );
        }
    }
}
