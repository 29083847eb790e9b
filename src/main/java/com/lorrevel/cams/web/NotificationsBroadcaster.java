/*
 * Sends JSON server-sent events about notifications to every stream opened through addListener.
 * Each broadcast takes the next id from a counter, serializes the object with the injected mapper,
 * and writes the event to all registered outputs. A serialization failure is logged as a warning
 * and nothing is sent.
 */
package com.lorrevel.cams.web;

import com.evs.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;
import org.glassfish.jersey.media.sse.SseBroadcaster;

@Singleton
public class NotificationsBroadcaster
{
  /**
   * Static, so ids are unique across all instances.
   */
  private static AtomicInteger ID_COUNTER = new AtomicInteger( 0 );

  /**
   * Static, so a listener added through any instance receives broadcasts from every instance.
   */
  private static SseBroadcaster broadcaster = new SseBroadcaster();

  /**
   * Injected, so serialization follows the mapper's own configuration.
   */
  private final ObjectMapper mapper;

  @Inject
  public NotificationsBroadcaster( ObjectMapper mapper )
  {
    this.mapper = mapper;
  }

  public EventOutput addListener()
  {
    final EventOutput eventOutput = new EventOutput();

    broadcaster.add( eventOutput );

    return eventOutput;
  }

  public void broadcastJson( String messageName, Object jsonObject )
  {
    // The id is taken before serializing, so a failed broadcast leaves a gap in the ids.
    String id = String.valueOf( ID_COUNTER.incrementAndGet() );
    try
    {
      OutboundEvent.Builder eventBuilder = new OutboundEvent.Builder();
      OutboundEvent event = eventBuilder.name( messageName )
                                        .mediaType( MediaType.APPLICATION_JSON_TYPE )
                                        .data( String.class, mapper.writeValueAsString( jsonObject ) )
                                        .id( id )
                                        .build();
      broadcaster.broadcast( event );
    }
    catch ( JsonProcessingException e )
    {
      Slf4jLoggerManager.getSystemLogger().warn( "NotificationsBroadcaster: Failed to broadcast json", e );
    }
  }
}
