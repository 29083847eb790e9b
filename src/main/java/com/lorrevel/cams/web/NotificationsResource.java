/*
 * Serves the REST endpoints under notification: a broadcast event stream, reads of one
 * notification, its change sets and history ids, single, listed and bulk state updates, paging by
 * state, and per-principal summaries. Each handler opens a DatabaseSessionModule from the injected
 * graph inside try-with-resources, gets NotificationsAccess from deps.plus(dbmodule), and
 * serializes results with the graph's ObjectMapper. Access combines a hasPermissions flag taken
 * from the request context with checkDomainPermission and the notification's inToList check. A
 * stored state change is broadcast through NotificationsBroadcaster, the session is closed, and
 * then NotificationSource receives the change set.
 */
package com.lorrevel.cams.web;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.OK;

import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.db.NotificationsAccess;
import com.lorrevel.cams.db.entity.CAMSNotification;
import com.lorrevel.cams.db.entity.CAMSNotificationChangeSet;
import com.lorrevel.cams.rule.engine.NotificationSource;
import com.lorrevel.cams.web.dto.NotificationByState;
import com.lorrevel.cams.web.dto.NotificationSummary;
import com.lorrevel.utils.rest.filters.RequiresPermission;
import com.lorrevel.utils.security.ClaimsPermissionCheck;
import com.lorrevel.utils.security.JWTPermission;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.sse.EventOutput;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("notification")
public class NotificationsResource {

    /**
     * Holds only the shared graph; each request adds its own database module through plus, so no
     * session is kept between requests.
     */
    private final ObjectGraph deps;

    private Logger log = LoggerFactory.getLogger(NotificationsResource.class);

    @Inject
    public NotificationsResource(final ObjectGraph deps) {
        this.deps = deps;
    }

    @GET
    @Produces("text/event-stream")
    @Path("broadcast")
    @RequiresPermission(JWTPermission.REGISTER_BROADCASTS)
    public EventOutput listenToBroadcast() {
        // Each request registers a new listener and returns its EventOutput as the server-sent
        // event stream; the update handlers' broadcasts arrive through it.
        return deps.get(NotificationsBroadcaster.class).addListener();
    }

    /**
     * Get all the info for a particular notification
     *
     * @param id    The id of the notification to fetch
     * @return a response containing the notification as JSON
     */
    @GET
    @Produces("application/json")
    @Path("{id}")
    @RequiresPermission(value={
            JWTPermission.READ_NOTIFICATIONS,
            JWTPermission.READ_OWN_NOTIFICATIONS}, blocking = false)
    public Response getNotification(@PathParam("id") final long id,
                                    @Context final JwtClaims claims,
                                    @Context final Boolean hasPermissions)
    {
        try
        (
            // Using try-with-resources guarantees that the database session does not leak during unhandled exceptions
            final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);
        )
        {
            // Create a graph extending deps with the database module instance
            final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
            // Get the notification from the database
            final CAMSNotification camsNotification = notifications.get(id);
            // Return a response, with json
            boolean checkedPermission = hasPermissions;
            // The domain check runs only when the context flag is false and the row exists, so a
            // missing notification with a false flag answers 403, not 404.
            if(!checkedPermission && camsNotification != null) {
                checkedPermission = checkDomainPermission(claims, camsNotification, JWTPermission.READ_DOMAIN_NOTIFICATIONS);
            }
            // See if they are allowed to access it

            if(!checkedPermission) {
                return Response.status(FORBIDDEN).build();
            }

            if(camsNotification != null) {
                // A second gate: a caller admitted only by the context flag or the domain check
                // still needs READ_NOTIFICATIONS or a place in the notification's to-list.
                // Example: a caller whose domain matches and who holds READ_DOMAIN_NOTIFICATIONS,
                // but has neither of those, gets 403 here.
                if(ClaimsPermissionCheck.hasPermission(claims, JWTPermission.READ_NOTIFICATIONS) ||
                        camsNotification.inToList(claims)) {
                    // Use the object mapper from the dependency graph to convert the resource to JSON
                    final ObjectMapper mapper = deps.get(ObjectMapper.class);
                    final String json = mapper.writeValueAsString(camsNotification);
                    return Response.status(OK).entity(json).build();
                } else {
                    return Response.status(FORBIDDEN).build();
                }
            } else {
                return Response.status(NOT_FOUND).build();
            }
        }
        catch (final Exception e) {
            // Any exception, serialization included, becomes 500; try-with-resources has already
            // closed the session.
            log.warn("Failed to get Notification ID: " + id, e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Get the change set of a particular notification
     *
     * @param id    The id of the notification whose change set to fetch
     * @return a response containing the change set as JSON
     */
    @GET
    @Produces("application/json")
    @Path("history/{id}")
    @RequiresPermission(value = {
            JWTPermission.READ_NOTIFICATIONS}, blocking = false)
    public Response getChange(@PathParam("id") final long id,
                              @Context final JwtClaims claims,
                              @Context final Boolean hasPermissions)
    {
        try
            (
                    // Using try-with-resources guarantees that the database session does not leak during unhandled exceptions
                    final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);
            )
        {
            // Create a graph extending deps with the database module instance
            final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
            // Get the change set and its notification from the database
            final CAMSNotificationChangeSet changeSet = notifications.getChangeSet(id);
            // Domain access is judged on the notification the change set belongs to. A missing
            // change set leaves this null, which skips the domain check and leaves the decision to
            // the context flag.
            final CAMSNotification camsNotification = changeSet == null ? null : changeSet.getNotification();

            boolean checkedPermission = hasPermissions;
            if(!checkedPermission && camsNotification != null) {
                checkedPermission = checkDomainPermission(claims, camsNotification, JWTPermission.READ_DOMAIN_NOTIFICATIONS);
            }
            // See if they are allowed to access it

            if(!checkedPermission) {
                return Response.status(FORBIDDEN).build();
            }

            // Return a response, with json
            if(changeSet != null) {
                // Use the object mapper from the dependency graph to convert the resource to JSON
                final ObjectMapper mapper = deps.get(ObjectMapper.class);
                final String json = mapper.writeValueAsString(changeSet);

                return Response.status(OK).entity(json).build();
            } else {
                return Response.status(NOT_FOUND).build();
            }
        }
        catch (final Exception e) {
            log.warn("Failed to get Notification history ID: {}", id, e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Get the history ids of a particular notification
     *
     * @param id    The id of the notification whose history ids to fetch
     * @return a response containing the list of history ids as JSON
     */
    @GET
    @Produces("application/json")
    @Path("historylist/{id}")
    @RequiresPermission(value = {
            JWTPermission.READ_NOTIFICATIONS}, blocking = false)
    public Response getChangeSetIds(@PathParam("id") final long id,
                                    @Context final JwtClaims claims,
                                    @Context final Boolean hasPermissions)
    {
        try
            (
                    // Using try-with-resources guarantees that the database session does not leak during unhandled exceptions
                    final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);
            )
        {
            // Create a graph extending deps with the database module instance
            final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
            // Get the notification from the database
            final CAMSNotification camsNotification = notifications.get(id);
            // Return a response, with json
            boolean checkedPermission = hasPermissions;
            if(!checkedPermission && camsNotification != null) {
                checkedPermission = checkDomainPermission(claims, camsNotification, JWTPermission.READ_DOMAIN_NOTIFICATIONS);
            }
            // See if they are allowed to access it

            if(!checkedPermission) {
                return Response.status(FORBIDDEN).build();
            }

            if(camsNotification != null) {
                // Use the object mapper from the dependency graph to convert the resource to JSON
                List<Long> results = camsNotification.getHistoryIds();
                // A null history list is sent as an empty JSON array, so clients never receive
                // null.
                if(results == null) {
                    results = new ArrayList<>();
                }
                final ObjectMapper mapper = deps.get(ObjectMapper.class);
                final String json = mapper.writeValueAsString(results);

                return Response.status(OK).entity(json).build();
            } else {
                return Response.status(NOT_FOUND).build();
            }
        }
        catch (final Exception e) {
            log.warn("Failed to get Notification history ID: " + id, e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    @Path("{id}")
    @RequiresPermission(value={JWTPermission.MODIFY_NOTIFICATIONS,
            JWTPermission.MODIFY_OWN_NOTIFICATIONS}, blocking = false)
    public Response update(@PathParam("id") final long id,
                           final JSONObject update,
                           @Context final JwtClaims claims,
                           @Context final Boolean hasPermissions)
    {
        try
        (
            final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);
        )
        {
            final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
            // Get the current information
            final CAMSNotification stored_notification = notifications.get(id);
            // If the notification is missing, the context flag alone decides, and a true flag then
            // leads to 404.
            boolean checkedPermission = hasPermissions;
            if(stored_notification != null) {
                // When the row exists, the context flag is replaced by the domain check. It is
                // then set true by MODIFY_NOTIFICATIONS or to-list membership, so with none of the
                // three the answer is 403.
                checkedPermission = checkDomainPermission(claims, stored_notification, JWTPermission.MODIFY_DOMAIN_NOTIFICATIONS);
                if(!checkedPermission && (ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_NOTIFICATIONS) ||
                        stored_notification.inToList(claims))) {
                    checkedPermission = true;
                }
            }
            if(checkedPermission) {
                if (stored_notification != null) {
                    // The sub claim is the principal recorded against the change set. A
                    // MalformedClaimException reaches the outer catch as 500.
                    final String principal = claims.getStringClaimValue("sub");
                    String old_value = null;
                    String new_value = null;
                    // The body must hold a changes array; a missing array, or an entry without
                    // key, throws JSONException and yields 500. Example body: changes holding one
                    // object with key state, old_value A and new_value B.
                    final JSONArray changes_array = update.getJSONArray("changes");
                    // Only the first state change is used
                    for (int i = 0; i < changes_array.length(); i++) {
                        final JSONObject change = changes_array.getJSONObject(i);
                        if (change.getString("key").equals("state")) {
                            old_value = change.getString("old_value");
                            new_value = change.getString("new_value");
                            break;
                        }
                    }
                    // Without a state entry both values stay null, which answers 400.
                    if (new_value != null && old_value != null) {
                        final String state = stored_notification.getState();
                        // The client's old_value must equal the stored state, or the answer is
                        // 409; a stored null state accepts any old_value. Example: stored A with
                        // old_value B gives 409; stored A with old_value A goes on to the update.
                        if (state == null || state.equals(old_value)) {
                            // Only the state is set on this object; update receives it with the id
                            // and the principal.
                            final CAMSNotification notification_update = new CAMSNotification();
                            notification_update.setState(new_value);
                            final CAMSNotificationChangeSet changes =
                                    notifications.update(id, notification_update, principal);
                            // A null change set from update is reported as 404.
                            if (changes != null) {
                                // Read back the updated notification and output it
                                final CAMSNotification updated = notifications.get(id);
                                // Broadcast message
                                deps.get(NotificationsBroadcaster.class).broadcastJson("NotificationUpdated", updated);

                                final ObjectMapper mapper = deps.get(ObjectMapper.class);
                                // The read-back row is serialized before the session is closed
                                // below.
                                final String json = mapper.writeValueAsString(updated);
                                // Close the session before notifying the notification source; it is closed
                                // again when leaving the try block
                                dbmodule.close();
                                // Runs after the broadcast and the JSON are done. An exception
                                // here still makes the request answer 500, although the broadcast
                                // has already gone out.
                                deps.get(NotificationSource.class).notificationChanged(changes);
                                return Response.ok(json).build();
                            } else {
                                return Response.status(NOT_FOUND).build();
                            }
                        } else {
                            return Response.status(CONFLICT).build();
                        }
                    } else {
                        return Response.status(BAD_REQUEST).build();
                    }
                } else {
                    return Response.status(NOT_FOUND).build();
                }
            } else {
                return Response.status(FORBIDDEN).build();
            }
        }
        catch (final Exception e) {
            log.warn("Failed to update Notification ID: " + id, e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }


    @PUT
    @Path("/bulkUpdateNotifications")
    @Consumes("application/json")
    @Produces("application/json")
    @RequiresPermission({JWTPermission.MODIFY_NOTIFICATIONS,JWTPermission.MODIFY_OWN_NOTIFICATIONS})
    public Response bulkStateUpdate(@Context final JwtClaims claims,
                                    @QueryParam("start_id") final long startId,
                                    @QueryParam("end_id") @DefaultValue("-1") final long endId,
                                    @QueryParam("current_state") final String currentState,
                                    @QueryParam("new_state") final String newState)
    {
        try
        (
            final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);
            )
        {
            final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
            // The flag and a principal list built from sub and principal_groups are passed to
            // bulkUpdateNotifications together with the id range and the two states.
            final boolean canModifyAnyNotification = ClaimsPermissionCheck.hasPermission(claims,
                    JWTPermission.MODIFY_NOTIFICATIONS);
            final String principal_name = claims.getStringClaimValue("sub");
            final List<String> principal_groups = claims.getStringListClaimValue("principal_groups");
            notifications.bulkUpdateNotifications(startId,endId,currentState,newState,
                    canModifyAnyNotification,NotificationsAccess.asList(principal_name,principal_groups),update ->
            {
                // Whatever bulkUpdateNotifications hands to this callback is broadcast as
                // BulkStateUpdate; NotificationSource is not called on this path.
                deps.get(NotificationsBroadcaster.class).broadcastJson("BulkStateUpdate", update);
            });
            // The 200 answer has no body, so results are seen only through the broadcasts.
            return Response.ok().build();
        }
        catch (Exception e){
            // The exception is neither logged nor described in the response.
            return Response.serverError().build();
        }
    }

    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    @RequiresPermission(value={JWTPermission.MODIFY_NOTIFICATIONS,
            JWTPermission.MODIFY_OWN_NOTIFICATIONS}, blocking = false)
    public Response updateMultiple(final JSONObject updates,
                           @Context JwtClaims claims)
    {
        try
        {
            // A missing key throws JSONException before any id is touched, giving 500 with nothing
            // changed.
            final String currentState = updates.getString("currentState");
            final String newState = updates.getString("newState");
            final JSONArray idArray = updates.getJSONArray("ids");
            final JSONArray responseArray = new JSONArray();
            for (int i = 0; i < idArray.length(); ++i) {
                // A non-numeric entry throws here and ends the whole call with 500, but ids
                // handled before it keep their updates.
                final long id = idArray.getLong(i);
                boolean allowed = false;
                // Open a new session for every notification
                try (final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);) {
                    // Each id gets a fresh session, because a successful item closes its session
                    // before notifying NotificationSource.
                    final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
                    // Get the current information
                    final CAMSNotification notification = notifications.get(id);
                    if (notification != null) {
                        allowed = checkDomainPermission(claims, notification, JWTPermission.MODIFY_DOMAIN_NOTIFICATIONS);
                        // The item may proceed through the domain check, MODIFY_NOTIFICATIONS or
                        // to-list membership; allowed is only used for this test.
                        if (allowed || ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_NOTIFICATIONS) ||
                                notification.inToList(claims)) {
                            final String dbState = notification.getState();
                            // Objects.equals lets a null currentState match only a null stored
                            // state, whereas update accepts any old_value when the stored state is
                            // null.
                            if (Objects.equals(dbState, currentState)) {
                                final CAMSNotification newNotification = new CAMSNotification();
                                newNotification.setState(newState);
                                try {
                                    final String principal = claims.getStringClaimValue("sub");
                                    final CAMSNotificationChangeSet changes =
                                            notifications.update(id, newNotification, principal);
                                    // A successful item adds nothing to responseArray.
                                    if (changes != null) {
                                        // Read back the updated notification
                                        final CAMSNotification updated = notifications.get(id);
                                        // Broadcast message
                                        deps.get(NotificationsBroadcaster.class).broadcastJson("NotificationUpdated", updated);
                                        // Closed before notifying; try-with-resources closes it
                                        // again at the end of the block.
                                        dbmodule.close();
                                        // Tell the notification source about the changes
                                        deps.get(NotificationSource.class).notificationChanged(changes);
                                    } else {
                                        updateMultipleErrorHelper(responseArray, id, "No change in state");
                                    }
                                } catch (MalformedClaimException e) {
                                    updateMultipleErrorHelper(responseArray, id, e.getMessage());
                                }
                            } else {
                                updateMultipleErrorHelper(responseArray, id, "Specified current state did not match " +
                                        "actual current state");
                            }
                        } else {
                            updateMultipleErrorHelper(responseArray, id, "Forbidden: Failed MODIFY_OWN_NOTIFICATIONS check");
                        }
                    } else {
                        updateMultipleErrorHelper(responseArray, id, "Notification not found");
                    }
                }
            }
            // Use the object mapper from the dependency graph to convert the resource to JSON
            final ObjectMapper mapper = deps.get(ObjectMapper.class);
            // responseArray holds one entry per failed id, so a call where every id succeeds
            // returns an empty list. Example: ids 5 and 9, where 9's stored state differs, yields
            // one entry for 9 with the state mismatch reason.
            final String json = mapper.writeValueAsString(responseArray);
            return Response.ok().entity(json).build();
        }
        catch(Exception e){
            e.printStackTrace();
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Appends one failure record with the id and its reason; the JSONException it declares reaches
     * updateMultiple's outer catch.
     */
    static void updateMultipleErrorHelper(JSONArray responseArray, long id, String error) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("reason", error);
        responseArray.put(jo);
    }

    @GET
    @Produces("application/json")
    @Path("state")
    @RequiresPermission({JWTPermission.READ_NOTIFICATIONS,JWTPermission.READ_OWN_NOTIFICATIONS})
    public Response pageNotifications(@QueryParam("state") final List<String> states,
                                      @QueryParam("startId") final Long startId,
                                      @QueryParam("pageSize") @DefaultValue("30") final int pageSize,
                                      @Context final JwtClaims claims)
    {
        try
            (
                // Using try-with-resources guarantees that the database session does not leak during unhandled exceptions
                final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);
            )
        {
            // Create a graph extending deps with the database module instance
            final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
            final String principal_name = claims.getStringClaimValue("sub");
            final List<String> principal_groups = claims.getStringListClaimValue("principal_groups");
            // The states, paging values, sub and principal_groups all go to
            // getNotificationsByState; this method adds no filtering of its own.
            final NotificationByState notificationByState = notifications.getNotificationsByState(states,startId,pageSize, principal_name,principal_groups);
            // Use the object mapper from the dependency graph to convert the resource to JSON
            final ObjectMapper mapper = deps.get(ObjectMapper.class);
            final String json = mapper.writeValueAsString(notificationByState);

            return Response.ok().entity(json).build();
        }
        catch (final Exception e) {
            e.printStackTrace();
            log.warn("Page Notifications failure", e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    @GET
    @Produces("application/json")
    @Path("summary")
    @RequiresPermission({JWTPermission.READ_NOTIFICATIONS,JWTPermission.READ_OWN_NOTIFICATIONS})
    public List<NotificationSummary> summary(@Context final JwtClaims claims)
    {
        try
        (
            final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);
        )
        {
            final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
            // A set keeps a name that appears both as sub and in principal_groups only once.
            final Set<String> principals = new HashSet<>();
            principals.add(claims.getStringClaimValue("sub"));
            principals.addAll(claims.getStringListClaimValue("principal_groups"));
            // The list is returned as is for JAX-RS to serialize, unlike the handlers that build a
            // JSON string. Failures are logged and rethrown as InternalServerErrorException.
            return notifications.getNotificationsSummary(principals);
        }
        catch (Exception e) {
            log.warn("Notifications summary error", e);
            throw new InternalServerErrorException(e);
        }
    }

    @GET
    @Produces("application/json")
    @Path("/count")
    @RequiresPermission(value={JWTPermission.READ_NOTIFICATIONS, JWTPermission.READ_OWN_NOTIFICATIONS}, blocking = false)
    public Response getNotificationsCount(@PathParam("notificationState") @DefaultValue("initial") final String state,
                                          @Context final JwtClaims claims)
    {
        try
        (
                final DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class);
        )
        {
            final NotificationsAccess notifications = deps.plus(dbmodule).get(NotificationsAccess.class);
            List<NotificationSummary> result;
            final String principal_name = claims.getStringClaimValue("sub");
            final List<String> principal_groups = claims.getStringListClaimValue("principal_groups");
            // The same summary query as summary, with the principals combined by
            // NotificationsAccess.asList instead of a set.
            result = notifications.getNotificationsSummary(NotificationsAccess.asList(principal_name, principal_groups));

            if(result == null) {
                // A null result is sent as an empty JSON array.
                result = Collections.emptyList();
            }
            // Use the object mapper from the dependency graph to convert the resource to JSON
            final ObjectMapper mapper = deps.get(ObjectMapper.class);
            final String json = mapper.writeValueAsString(result);
            return Response.ok().entity(json).build();
        }
        catch (final Exception e) {
            log.warn("Page Notifications failure", e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    private boolean checkDomainPermission(final JwtClaims claims, final CAMSNotification notification,
                                          final JWTPermission permission) {
        // True only when the token has a jwt_domain claim, the notification contains that domain,
        // and the token holds the given permission; without the claim the answer is false. A claim
        // value that is not a String throws ClassCastException at the cast, and each caller's
        // catch turns that into 500.
        if (claims.hasClaim("jwt_domain")) {
            String userDomain = (String) claims.getClaimValue("jwt_domain");
            if(notification.containsDomain(userDomain) && ClaimsPermissionCheck.hasPermission(claims, permission)) {
                return true;
            }
        }
        return false;
    }
}
