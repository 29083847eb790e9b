/*
 * Matcher that accepts a trigger only when the trigger is an instance of the configured trigger
 * class and every sub-matcher built by MultipleMatchers also accepts it.
 */
package com.lorrevel.cams.rule.matcher;

import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONObject;

@BuiltInMatcher
public class AndMatcher extends MultipleMatchers {

    public static final String TYPE = "AndMatcher";

    @Inject
    public AndMatcher(MatcherFactory factory,
                            @Named("domains") Set<UUID> domains,
                            @Named("matcher_config") JSONObject cfg,
                            @Named("trigger_class") Class trigger_class) {
        super(factory, domains, cfg, trigger_class);
    }

    @Override
    public <T> boolean match(T trigger) {
        if (!trigger_class.isInstance(trigger)) {
            return false;
        }

        // Stops at the first sub-matcher that rejects, so later ones are not evaluated. The
        // superclass constructor guarantees the list holds at least one matcher.
        for (Matcher matcher :  matchers) {
            if (!matcher.match(trigger)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getType() {
        return TYPE;
    }

}
