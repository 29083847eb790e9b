/*
 * Enforces @RequiresPermission on resource methods using the claims that a JWT filter stored under
 * "jwt_claims", so that filter must have run first. The token's "jwt_permissions" string list is
 * matched against the annotation's permissions, and one match is enough. The outcome is recorded
 * in the "hasPermissions" property. A denied request is aborted with 403 only when the annotation
 * is blocking.
 */
package com.lorrevel.utils.rest.filters;

import com.lorrevel.utils.security.JWTPermission;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jose4j.jwt.JwtClaims;

public class RequiresPermissionFilter implements ContainerRequestFilter
{
    public static final String JWT_PERMISSIONS_KEY = "jwt_permissions";
    public static final String PRINCIPAL_GROUPS_KEY = "principal_groups";
    public static final String JWT_CLAIMS_KEY = "jwt_claims";
    public static final String JWT_SESSION_KEY = "session";
    public static final String DOMAIN_KEY = "jwt_domain";
    public static final String TARGET_KEY = "jwt_target";

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException
    {
        // Methods without the annotation pass untouched and get no "hasPermissions" property.
        if (this.resourceInfo.getResourceMethod().isAnnotationPresent(RequiresPermission.class)) {
            this.handleRequiresPermission(requestContext);
        }
    }

    private void handleRequiresPermission(final ContainerRequestContext requestContext)
    {
        final JWTPermission[] permissions =
                this.resourceInfo.getResourceMethod().getAnnotation(RequiresPermission.class).value();
        final boolean blockRequest =
                this.resourceInfo.getResourceMethod().getAnnotation(RequiresPermission.class).blocking();
        try {
            boolean found = false;
            List<String> userPermissions = Collections.<String>emptyList();
            if (permissions != null) {
                final JwtClaims claims = (JwtClaims) requestContext.getProperty(RequiresPermissionFilter.JWT_CLAIMS_KEY);
                if (claims != null) {
                    userPermissions = claims.getStringListClaimValue(RequiresPermissionFilter.JWT_PERMISSIONS_KEY);
                    if (userPermissions != null) {
                        for (final JWTPermission perm : permissions) {
                            // Permissions are matched by their toString() text: annotation {A, B}
                            // and a token list ["B", "C"] match on B. An empty annotation array
                            // never matches.
                            if (userPermissions.contains(perm.toString())) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!found) {
                this.abort(requestContext, blockRequest);
            }
            else {
                requestContext.setProperty("hasPermissions", new Boolean(true));
                // Stores the token's full list, not just the entry that matched, for the resource
                // to read.
                requestContext.setProperty(RequiresPermissionFilter.JWT_PERMISSIONS_KEY, userPermissions);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            this.abort(requestContext, blockRequest);
        }
    }

    private void abort(final ContainerRequestContext requestContext, final boolean blockRequest)
    {
        // The property is set before any abort, so with blocking false the request continues and
        // the resource can check the property.
        requestContext.setProperty("hasPermissions", new Boolean(false));
        if (blockRequest) {
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity("").build());
        }
    }
}
