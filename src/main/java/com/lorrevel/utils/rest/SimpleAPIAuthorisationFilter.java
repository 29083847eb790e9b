package com.lorrevel.utils.rest;

import java.io.IOException;
import java.security.MessageDigest;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Pre-matching, so it runs for every request before resource matching, whatever the path.
 */
@PreMatching
public class SimpleAPIAuthorisationFilter implements ContainerRequestFilter {
    static final String AUTHORIZATION_TYPE = "DB-API-SIMPLE";

    private final byte[] token;

    @Inject
    public SimpleAPIAuthorisationFilter(@Named("db_api_simple_token")byte[] tokenValue) {
        token = tokenValue;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {
        final String authHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
        // The header must begin with "DB-API-SIMPLE". The rest, trimmed, is compared with the
        // configured token in time that does not depend on where they differ, so
        // "DB-API-SIMPLE abc" yields "abc".
        if (authHeader != null && authHeader.startsWith(AUTHORIZATION_TYPE)) {
            final String authToken = authHeader.substring(AUTHORIZATION_TYPE.length()).trim();
            // Tokens of zero or one character are rejected without comparison.
            if (authToken.length() > 1) {
                final byte[] receivedToken = authToken.getBytes();
                if (MessageDigest.isEqual(receivedToken, token)) {
                    // authenticated
                    return;
                }
            }
        }

        requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity("Auth token missing or invalid.").build());
    }
}
