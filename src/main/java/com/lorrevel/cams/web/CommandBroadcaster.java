/*
 * Sends server-sent events to every stream opened through addListener. Both broadcast methods take
 * the next number from a shared counter as the event id, build an event with the given name, and
 * pass it to one SseBroadcaster that writes it to every registered output. JSON events are
 * serialized with this class's own mapper; if serialization fails, a warning is logged and nothing
 * is sent.
 */
package com.lorrevel.cams.web;

import com.evs.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;
import org.glassfish.jersey.media.sse.SseBroadcaster;

@Singleton
public class CommandBroadcaster
{
  /**
   * Instance field, so ids run per broadcaster instance. The first event gets id "1".
   */
  private AtomicInteger ID_COUNTER = new AtomicInteger( 0 );

  /**
   * Holds every EventOutput handed out by addListener.
   */
  private SseBroadcaster broadcaster = new SseBroadcaster();
  
  /**
   * An ObjectMapper of its own, with the JsonOrgModule so org.json values such as a command's
   * params are written as JSON.
   */
  private static final ObjectMapper mapper = new ObjectMapper().registerModule( new JsonOrgModule() );

  @Inject
  CommandBroadcaster()
  {
  }

  /**
   * Broadcast a message to all Jersey SSE listeners
   */
  public void broadcastJson( String messageName, Object jsonObject )
  {
    // The id is taken before serializing, so a failed serialization leaves a gap in the ids.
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
      Slf4jLoggerManager.getSystemLogger().warn( "CommandBroadcaster: Failed to broadcast json", e );
    }
  }
  
  /**
   * Sends the message as plain text, with no JSON encoding, so it cannot fail on serialization.
   */
  public void broadcastString ( String messageName, String message ){
    String id = String.valueOf( ID_COUNTER.incrementAndGet() );
    OutboundEvent.Builder eventBuilder = new OutboundEvent.Builder();
    OutboundEvent event = eventBuilder.name( messageName )
            .mediaType( MediaType.TEXT_PLAIN_TYPE )
            .data( String.class, message )
            .id( id )
            .build();
    broadcaster.broadcast( event );
  }

  /**
   * The returned output must go back to the client as the SSE response. Events broadcast before
   * this call are not replayed.
   */
  public EventOutput addListener()
  {
    final EventOutput eventOutput = new EventOutput();

    broadcaster.add( eventOutput );

    return eventOutput;
  }
}
