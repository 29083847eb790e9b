/*
 * Authenticates requests by the JWT in the "Current-JWT" cookie, running at authentication
 * priority and, through the @RequiresJWTToken name binding, only for resources that carry that
 * annotation. A missing or empty cookie aborts with 401, and a token for which the injected
 * manager returns null claims aborts with 403. Otherwise the claims back a request-scoped
 * SecurityContext and are stored under the "jwt_claims" property, where RequiresPermissionFilter
 * later reads them.
 */
package com.lorrevel.utils.rest;

import com.lorrevel.utils.security.JWTManager;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

@Provider
@Priority(Priorities.AUTHENTICATION)
@RequiresJWTToken
public class BasicJWTFilterImpl implements ContainerRequestFilter
{
    private final JWTManager m_jwt_manager;

    @Inject
    public BasicJWTFilterImpl(JWTManager jwt_manager) {
        m_jwt_manager = jwt_manager;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {

        final Map<String, Cookie> cookies = requestContext.getCookies();
        final Cookie jwtCookie = cookies.get("Current-JWT");

        // abortWith does not leave this method, so each abort is followed by a return that keeps
        // the later steps from running.
        if (jwtCookie == null) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            return;
        }

        final String jwtToken = jwtCookie.getValue();
        if (jwtToken == null || jwtToken.isEmpty()) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            return;
        }

        final JwtClaims claims = m_jwt_manager.getClaims(jwtToken);
        // Null claims give 403 rather than 401, which separates a token that was sent but not
        // accepted from no token at all.
        if (claims == null) {
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
        }
        else {
            requestContext.setSecurityContext(new SecurityContext()
            {
                @Override
                public Principal getUserPrincipal() {
                    try {
                        // MalformedClaimException, thrown when the subject claim is not a string,
                        // is wrapped because this override cannot declare checked exceptions.
                        return new NamedPrincipal(claims.getSubject());
                    }
                    catch (MalformedClaimException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public boolean isUserInRole(String role) {
                    // A role counts as held when the token has a claim with that name and any
                    // non-null value, whatever that value is.
                    return claims.getClaimValue(role) != null;
                }

                @Override
                public boolean isSecure() {
                    return "https".equalsIgnoreCase(requestContext.getUriInfo().getRequestUri().getScheme());
                }

                @Override
                public String getAuthenticationScheme() {
                    return "JWT";
                }
            });

            requestContext.setProperty("jwt_claims", claims);
        }
    }

}
