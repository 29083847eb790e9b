/*
 * Name-binding marker: BasicJWTFilterImpl carries it, so that filter runs only for resource
 * classes or methods annotated with it.
 */
package com.lorrevel.utils.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
@NameBinding
public @interface RequiresJWTToken {}
