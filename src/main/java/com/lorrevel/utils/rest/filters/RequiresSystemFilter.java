/*
 * Restricts resources marked @RequiresSystem on their class or method to the principal named
 * "SYSTEM". It relies on an earlier filter to have set the security context.
 */
package com.lorrevel.utils.rest.filters;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class RequiresSystemFilter implements ContainerRequestFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException
    {
        if (this.resourceInfo.getResourceClass().isAnnotationPresent(RequiresSystem.class)
                || this.resourceInfo.getResourceMethod().isAnnotationPresent(RequiresSystem.class)) {
            // A missing principal or any other name aborts with 401. The match is case-sensitive,
            // so "system" fails.
            if (requestContext.getSecurityContext().getUserPrincipal() == null || !"SYSTEM".equals(requestContext.getSecurityContext().getUserPrincipal().getName())) {
                requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity("").build());
            }
        }
    }
}
