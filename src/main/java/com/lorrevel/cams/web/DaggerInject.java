/*
 * Marker annotation with no members, kept at runtime and allowed only on constructors.
 */
package com.lorrevel.cams.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.CONSTRUCTOR )
public @interface DaggerInject
{
}
