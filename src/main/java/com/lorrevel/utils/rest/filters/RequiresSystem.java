/*
 * Marks resource classes or methods that RequiresSystemFilter limits to requests whose principal
 * is named exactly "SYSTEM".
 */
package com.lorrevel.utils.rest.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, })
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresSystem
{
}
