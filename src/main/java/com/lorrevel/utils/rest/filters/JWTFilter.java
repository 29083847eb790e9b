/*
 * Authenticates requests by the JWT in the "Current-JWT" cookie with the same outcomes as
 * BasicJWTFilterImpl, but the injected validator returns an Optional. NoJWTAuthProvider registers
 * it, at authentication priority, for each resource method not marked @NoJWTAuth. A missing cookie
 * or an empty value aborts with 401, and an empty Optional aborts with 403. Otherwise the claims
 * back the request's SecurityContext and are stored under "jwt_claims" for
 * RequiresPermissionFilter.
 */
package com.lorrevel.utils.rest.filters;

import com.lorrevel.utils.rest.NamedPrincipal;
import com.lorrevel.utils.security.JWTValidator;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.Optional;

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
public class JWTFilter implements ContainerRequestFilter
{
    private final JWTValidator m_jwt_validator;

    @Inject
    public JWTFilter(JWTValidator jwt_validator) {
        m_jwt_validator = jwt_validator;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {

        final Map<String, Cookie> cookies = requestContext.getCookies();
        final Cookie jwtCookie = cookies.get("Current-JWT");

        // Each abort is followed by a return, since abortWith does not leave the method.
        if (jwtCookie == null) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            return;
        }

        final String jwtToken = jwtCookie.getValue();
        if (jwtToken == null || jwtToken.isEmpty()) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            return;
        }

        final Optional<JwtClaims> claims = m_jwt_validator.getClaims(jwtToken);
        // A token that yields no claims gives 403, which separates it from the 401 sent when there
        // is no token at all.
        if (!claims.isPresent()) {
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
        }
        else {
            requestContext.setSecurityContext(new SecurityContext()
            {
                @Override
                public Principal getUserPrincipal() {
                    try {
                        // The principal is rebuilt from the subject claim on each call. A
                        // non-string subject throws MalformedClaimException, which is wrapped
                        // because this override cannot declare it.
                        return new NamedPrincipal(claims.get().getSubject());
                    }
                    catch (MalformedClaimException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public boolean isUserInRole(String role) {
                    return claims.get().getClaimValue(role) != null;
                }

                @Override
                public boolean isSecure() {
                    // Judged from the scheme of the request URI, so "http" or any other scheme
                    // gives false.
                    return "https".equalsIgnoreCase(requestContext.getUriInfo().getRequestUri().getScheme());
                }

                @Override
                public String getAuthenticationScheme() {
                    return "JWT";
                }
            });

            requestContext.setProperty("jwt_claims", claims.get());
        }
    }
}
