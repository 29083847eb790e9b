/*
 * REST resource that opens a server-sent event stream of command broadcasts for callers holding
 * the broadcast permission.
 */
package com.lorrevel.cams.web;

import com.lorrevel.utils.rest.filters.RequiresPermission;
import com.lorrevel.utils.security.JWTPermission;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.glassfish.jersey.media.sse.EventOutput;

@Path( "command" )
public class CommandResource
{
  CommandBroadcaster broadcaster;

  @Inject
  public CommandResource( ObjectGraph deps )
  {
    // Fetched once, when the resource is built. With the singleton binding, every instance shares
    // one broadcaster.
    broadcaster = deps.get( CommandBroadcaster.class );
  }

  @GET
  @Produces( "text/event-stream" )
  @Path( "broadcast" )
  @RequiresPermission( JWTPermission.REGISTER_BROADCASTS )
  public EventOutput listenToBroadcast()
  {
    // Each call registers a new stream with the shared broadcaster.
    return broadcaster.addListener();
  }
}
