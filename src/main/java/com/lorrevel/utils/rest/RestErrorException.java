/*
 * Builds WebApplicationExceptions whose response carries a JSON error body; this class is that
 * body, not an exception. Each static build fills status, reason and errors on a new instance and
 * passes it to the instance build(cause). That method wraps the instance in a Response with the
 * same HTTP status. Callers throw the result, and ThrowableExceptionMapper returns that response
 * unchanged.
 */
package com.lorrevel.utils.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RestErrorException
{
    public int status;
    /**
     * NON_EMPTY keeps a null or empty reason, errors or multiErrors out of the JSON, while status
     * is always written.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String reason;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Collection<String> errors;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, Collection<String>> multiErrors;

    /**
     * Private, so instances come only from the static builders.
     */
    private RestErrorException() {
        // private
    }

    public static WebApplicationException build(Response.StatusType status, String reason) {
        return build(status, reason, Collections.<String>emptyList(), null);
    }

    public static WebApplicationException build(Response.StatusType status, String reason, Throwable cause) {
        return build(status, reason, Collections.<String>emptyList(), cause);
    }

    public static WebApplicationException build(Response.StatusType status, String reason, Collection<String> errors) {
        return build(status, reason, errors, null);
    }

    public static WebApplicationException build(Response.StatusType status, String reason, Collection<String> errors, Throwable cause) {
        RestErrorException body = new RestErrorException();
        // Stored as the number, e.g. Response.Status.NOT_FOUND gives 404.
        body.status = status.getStatusCode();
        body.reason = reason;
        body.errors = errors;
        return body.build(cause);
    }

    public static WebApplicationException build(Response.StatusType status, String reason, Map<String, Collection<String>> errors) {
        return build(status, reason, errors, null);
    }

    public static WebApplicationException build(Response.StatusType status, String reason, Map<String, Collection<String>> errors, Throwable cause) {
        RestErrorException body = new RestErrorException();
        body.status = status.getStatusCode();
        body.reason = reason;
        // Map-keyed errors replace the flat list with the single marker "multi_error", which tells
        // a client that the details are in multiErrors.
        body.errors = Collections.singletonList("multi_error");
        body.multiErrors = errors;
        return body.build(cause);
    }

    public WebApplicationException build(Throwable cause) {
        return new WebApplicationException(
                cause,
                Response.status(this.status)
                        .entity(this)
                        .type(MediaType.APPLICATION_JSON)
                        .build());
    }
}
