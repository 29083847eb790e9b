/*
 * Matcher that accepts SystemEvent triggers whose type string is external_trigger. Construction
 * fails fast when the configured trigger class cannot be a SystemEvent.
 */
package com.lorrevel.cams.rule.matcher;

import com.lorrevel.cams.db.entity.SystemEvent;

import javax.inject.Inject;
import javax.inject.Named;

@BuiltInMatcher
public class AnyExternalTriggerMatcher implements Matcher {

    public static final String TYPE = "AnyExternalTriggerMatcher";

    @Inject
    public AnyExternalTriggerMatcher(@Named("trigger_class") Class trigger_class) {
        // isAssignableFrom also admits subclasses of SystemEvent.
        if (!SystemEvent.class.isAssignableFrom(trigger_class)) {
            throw new IllegalArgumentException(
                    "AnyExternalTriggerMatcher can only accept " +
                    "SystemEvent based triggers, this class is not usable: " + trigger_class.getCanonicalName()
            );
        }
    }

    @Override
    public <T> boolean match(T trigger) {
        if (!SystemEvent.class.isInstance(trigger)) {
            return false;
        }
        SystemEvent event = (SystemEvent)trigger;
        // The comparison is case-sensitive, and getType must return a non-null value or equals
        // throws.
        return event.getType().equals("external_trigger");
    }
}
