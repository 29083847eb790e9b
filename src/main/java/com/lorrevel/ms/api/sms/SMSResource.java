/*
 * Serves POST sms, which takes a JSON SMSMessage and hands it to one SMS provider. The SMPP
 * provider is tried first and the CardboardFish HTTP provider second. The first one whose config
 * has enabled both present and true sends the message, and its status is returned after the ms_sms
 * meter is marked. If neither is enabled, a NO_PROVIDER_CONFIGURED status comes back without
 * sending or counting.
 */
package com.lorrevel.ms.api.sms;

import com.codahale.metrics.MetricRegistry;
import com.lorrevel.ms.constants.MetricConstants;
import com.lorrevel.ms.sms.CardboardFishHTTPProvider;
import com.lorrevel.ms.sms.SmppProvider;
import com.lorrevel.utils.rest.filters.RequiresPermission;
import com.lorrevel.utils.security.JWTPermission;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("sms")
public class SMSResource
{
    private SmppProvider smppProvider;
    private CardboardFishHTTPProvider cardboardFishHTTPProvider;
    private MetricRegistry metricRegistry;
    
    public SMSResource( SmppProvider smppProvider, CardboardFishHTTPProvider cardboardFishHTTPProvider,
            MetricRegistry metricRegistry )
    {
        this.smppProvider = smppProvider;
        this.cardboardFishHTTPProvider = cardboardFishHTTPProvider;
        this.metricRegistry = metricRegistry;
    }
    
    @POST
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    @RequiresPermission( JWTPermission.ROUTE_MESSAGES )
    public SMSStatus sendSMS( SMSMessage message )
    {
        // An empty enabled counts as off, so a provider must be switched on explicitly. When both
        // are on, only SMPP is ever used.
        Optional<Boolean> smppEnabled = this.smppProvider.getConfig().enabled;
        if ( smppEnabled.isPresent() && smppEnabled.get()  )
        {
            // The meter is marked before sending, so it counts messages handed to a provider
            // whatever status the provider then reports.
            this.metricRegistry.meter( MetricConstants.MS_SMS ).mark();
            return this.smppProvider.sendMessage( message );
        }
        
        Optional<Boolean> cardboardFishEnabled = this.cardboardFishHTTPProvider.getConfig().enabled;
        if ( cardboardFishEnabled.isPresent() && cardboardFishEnabled.get()  )
        {
            this.metricRegistry.meter( MetricConstants.MS_SMS ).mark();
            return this.cardboardFishHTTPProvider.sendMessage( message );
        }
        
        SMSStatus status = new SMSStatus( message );
        status.setStatus( "NO_PROVIDER_CONFIGURED" );
        return status;
    }
}
