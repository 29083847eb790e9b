package com.lorrevel.cams.web;

import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.db.SystemEventAccess;
import com.lorrevel.cams.db.entity.SystemEvent;
import com.lorrevel.cams.rule.engine.SystemEventSource;
import com.lorrevel.utils.rest.filters.RequiresPermission;
import com.lorrevel.utils.security.ClaimsPermissionCheck;
import com.lorrevel.utils.security.JWTPermission;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.ObjectGraph;

import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This resource allows other systems to send system events into CAMS
 * Note: These are not system notifications which CAMS sends out to other systems
 */
@Path("systemevent")
@RequestScoped
public class SystemEventResource {
    //-----PRIVATE MEMBERS-----
    private final Logger log;
    // holds the injection graph to add further dependencies in the request
    private final ObjectGraph deps;

    //-----CONSTRUCTOR-----

    @Inject
    public SystemEventResource(ObjectGraph deps) {
        // The injected graph is kept so each call can extend it with its own database session.
        this.deps = deps;
        log = LoggerFactory.getLogger(SystemEventResource.class);
    }

    //-----METHODS-----

    /**
     * Retrieve a system event by its ID
     * If a user has the {@link JWTPermission#READ_SYSTEM_EVENT} permission, the resource is returned,
     * regardless of which domain the resource is in. Else the JWT domain
     * is checked against the record
     *
     * @param id     Event ID to retrieve
     * @param claims JWT claims
     * @return JSON-encoded event or relevant HTTP status code
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{id}")
    @RequiresPermission(value = JWTPermission.READ_SYSTEM_EVENT, blocking = false)
    public Response getEvent(
        @PathParam("id") long id,
        @Context JwtClaims claims,
        @Context Boolean hasPermissions) {
        try {
            // Try-with-resources closes the session on every exit, including the returns inside
            // the block.
            try (DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)) {
                // The extended graph ties SystemEventAccess to this request's session.
                ObjectGraph dbgraph = deps.plus(dbmodule);
                SystemEventAccess systemEvents = dbgraph.get(SystemEventAccess.class);
                SystemEvent event = systemEvents.get(id);
                // Unboxing a null hasPermissions throws; the outer catch turns that into a 500.
                boolean hasAccess = hasPermissions;

                // check the JWT's domain
                if ((!hasAccess) && (event != null)) {
                    // A missing or non-UUID jwt_domain claim throws here and ends in a 500.
                    UUID domain = UUID.fromString(claims.getClaimValue("jwt_domain", String.class));

                    // A matching domain alone is not enough; the claims must also carry
                    // READ_DOMAIN_NOTIFICATIONS.
                    hasAccess = event.getDomain().equals(domain.toString()) && ClaimsPermissionCheck.hasPermission(
                        claims,
                        JWTPermission.READ_DOMAIN_NOTIFICATIONS);
                }

                // return the system event and success if the caller has the correct permission
                if (hasAccess) {
                    // A null event only reaches this point when hasPermissions was true. Without
                    // it, a missing ID answers 403, the same as an event in another domain.
                    if (event != null) {
                        ObjectMapper mapper = deps.get(ObjectMapper.class);
                        String json = mapper.writeValueAsString(event);

                        return Response.status(Response.Status.OK).entity(json).build();
                    } else {
                        return Response.status(Response.Status.NOT_FOUND).build();
                    }
                } else {
                    // return forbidden if the caller does not have the correct permission
                    return Response.status(Response.Status.FORBIDDEN).build();
                }
            }
        } catch (Exception e) {
            // Any failure, including JSON serialization, gives a 500 with no body.
            e.printStackTrace();
            //error occurred, log it and return 500 status
            log.warn("Failed to get Event ID: " + id, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * @param systemEvent System event to set
     * @return HTTP status code corresponding to result of operation
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(JWTPermission.PUBLISH_SYSTEM_EVENT)
    public Response addEvent(SystemEvent systemEvent) {
        // Requests lacking PUBLISH_SYSTEM_EVENT are blocked before this method runs, since the
        // annotation keeps the default blocking.
        try {
            if (systemEvent != null) {
                // The guard skips building the params string when debug is off. Entries are joined
                // as "key : value", e.g. {a=1, b=2} gives "a : 1, b : 2", and no params gives "".
                if (log.isDebugEnabled()) {
                    log.debug(
                        "cams received a system event - id = {}, type = {}, source = {}, params = {}",
                        systemEvent.getId(),
                        systemEvent.getType(),
                        systemEvent.getSource(),
                        systemEvent.getParams().entrySet().stream().map(entry -> "" + entry.getKey() + " : " + entry.getValue()).reduce((s, s2) -> s + ", " + s2).orElse("")
                    );
                }
                
                // The state always becomes STATE_RECEIVED, whatever the client sent.
                systemEvent.setState("STATE_RECEIVED");

                // The event is stored and its session closed before the rule engine hears of it.
                // If add throws, eventReceived is never called.
                try (DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)) {
                    ObjectGraph dbgraph = deps.plus(dbmodule);
                    SystemEventAccess systemevents = dbgraph.get(SystemEventAccess.class);
                    systemevents.add(systemEvent);
                }

                SystemEventSource source = deps.get(SystemEventSource.class);
                source.eventReceived(systemEvent);

                // A stored event answers 201 with a Location built from this resource's path and
                // the event's id; a null body answers 200.
                return Response.created(UriBuilder.fromResource(SystemEventResource.class).path("{id}").build(systemEvent.getId())).build();
            }
            //nothing to do here
            return Response.ok().build();
        } catch (Exception e) {
            e.printStackTrace();
            //error, log and return 500 status code
            log.warn("Failed to process system event " + systemEvent);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
}
