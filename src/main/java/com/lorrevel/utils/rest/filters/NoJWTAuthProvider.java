/*
 * Called once for each resource method at deployment, it registers JWTFilter for that method
 * unless the method itself carries @NoJWTAuth. Annotations on the class are not checked.
 */
package com.lorrevel.utils.rest.filters;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

@Provider
public class NoJWTAuthProvider implements DynamicFeature
{
    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        if (!resourceInfo.getResourceMethod().isAnnotationPresent(NoJWTAuth.class)) {
            context.register(JWTFilter.class);
        }
    }
}
