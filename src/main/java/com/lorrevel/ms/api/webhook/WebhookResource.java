/*
 * Serves POST webhook for callers holding the ROUTE_MESSAGES permission. The JSON WebhookMessage
 * must have a url, content and content type before it is passed to WebhookService, and only when
 * the service's config is present and enabled. A missing field ends the request with 400. A null
 * or disabled config is only logged as a warning, and the request completes normally with nothing
 * sent.
 */
package com.lorrevel.ms.api.webhook;

import com.lorrevel.ms.webhook.WebhookService;
import com.lorrevel.utils.rest.filters.RequiresPermission;
import com.lorrevel.utils.security.JWTPermission;
import com.evs.utils.logger.Slf4jLoggerManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("webhook")
public class WebhookResource
{
    private final WebhookService webhookService;

    public WebhookResource( WebhookService webhookService )
    {
        this.webhookService = webhookService;
    }

    @POST
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    @RequiresPermission( JWTPermission.ROUTE_MESSAGES )
    public void sendWebhook( WebhookMessage message )
    {
        // Validation runs before the config check, so an incomplete message gets 400 even while
        // the service is disabled.
        validateMessage( message );

        WebhookService.Config config = this.webhookService.getConfig();
        if ( config != null && config.isEnabled() )
        {
            this.webhookService.sendMessage( message );
        }
        else
        {
            Slf4jLoggerManager.getSystemLogger().warn("could not send webhook because provider not enabled.");
        }
    }

    private void validateMessage( WebhookMessage message )
    {
        if ( message.getUrl() == null || message.getContent() == null || message.getContentType() == null )
        {
            Slf4jLoggerManager.getSystemLogger().warn("ms received invalid webhook message.");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }
}
