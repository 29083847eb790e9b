/*
 * Predicate that decides whether a trigger object satisfies a rule condition.
 */
package com.lorrevel.cams.rule.matcher;

public interface Matcher {

    <T> boolean match(T trigger);
}
