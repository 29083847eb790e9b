/*
 * Method marker that makes NoJWTAuthProvider skip registering JWTFilter, which leaves that method
 * without cookie authentication.
 */
package com.lorrevel.utils.rest.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NoJWTAuth {
}
