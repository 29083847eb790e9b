/*
 * Lists the permissions a resource method needs. RequiresPermissionFilter lets the request through
 * when the token holds any one of them; with blocking false a denial is only recorded.
 */
package com.lorrevel.utils.rest.filters;

import com.lorrevel.utils.security.JWTPermission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresPermission
{
    public JWTPermission[] value();

    public boolean blocking() default true;
}
