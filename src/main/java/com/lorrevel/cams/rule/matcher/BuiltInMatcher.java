package com.lorrevel.cams.rule.matcher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.atteo.classindex.IndexAnnotated;

/**
 * Annotation used to index matcher classes using ClassIndex, so that class lookup can
 * work at runtime.
 * In order for a class to be picked up by the ClassIndex, the class must have this annotation
 * set.
 */
@Retention(RetentionPolicy.RUNTIME)
@IndexAnnotated
@interface BuiltInMatcher { }
