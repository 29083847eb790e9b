/*
 * Runtime-retained marker for notifier classes; @IndexAnnotated records marked types in a class
 * index, and NotifierFactory uses this annotation for its lookup by default.
 */
package com.lorrevel.cams.action.notifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface BuiltInNotifier {
}
