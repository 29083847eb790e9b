/*
 * Turns any uncaught throwable into a response. A WebApplicationException is logged and keeps its
 * own response. An HK2 MultiException is unwrapped to its cause and mapped again. Anything else is
 * logged and answered with 500 and an empty body.
 */
package com.lorrevel.utils.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.glassfish.hk2.api.MultiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class ThrowableExceptionMapper implements ExceptionMapper<Throwable>
{
    private static final Logger log = LoggerFactory.getLogger(ThrowableExceptionMapper.class);

    @Override
    public Response toResponse(final Throwable t) {
        if (t instanceof WebApplicationException) {
            log.error(t.getMessage(), t);
            return ((WebApplicationException)t).getResponse();
        }
        // A MultiException with no cause falls through to the 500.
        if (t instanceof MultiException && t.getCause() != null) {
            return this.toResponse(t.getCause());
        }

        log.error("Caught exception", t);

        return Response.serverError().entity("").build();
    }
}
