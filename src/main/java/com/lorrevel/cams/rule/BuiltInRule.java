/*
 * Keeps this marker on rule classes at runtime and indexes them with ClassIndex, so the rule
 * factory's class lookup can list them.
 */
package com.lorrevel.cams.rule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
@interface BuiltInRule
{

}
