/*
 * Base for matchers that combine sub-matchers. The constructor reads the matchers array from the
 * configuration and builds each entry through MatcherFactory with the same domains and trigger
 * class, so nested configurations recurse down to leaf matchers. Subclasses decide how the results
 * combine and supply getType for error messages.
 */
package com.lorrevel.cams.rule.matcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MultipleMatchers implements Matcher {

    protected final List<Matcher> matchers;
    protected final MatcherFactory factory;
    protected final Class<?> trigger_class;

    public MultipleMatchers(MatcherFactory factory,
                            Set<UUID> domains,
                            JSONObject cfg,
                            Class<?> trigger_class
    ) {

        try {
            this.factory = factory;
            this.trigger_class = trigger_class;

            // A missing or non-array matchers key throws JSONException, which the catch below
            // rewraps as IllegalArgumentException. An empty array is rejected explicitly.
            JSONArray matchers_json = cfg.getJSONArray("matchers");
            if (matchers_json == null || matchers_json.length() == 0) {

                // getType runs here before the subclass constructor body. AndMatcher still works
                // because it returns a static constant.
                throw new IllegalArgumentException("Tried to create an " + getType() + " with no 'matchers' configuration.");
            }

            matchers = new ArrayList<>();
            for (int i=0; i < matchers_json.length(); ++i) {
                Matcher matcher = factory.build(domains, matchers_json.getJSONObject(i), trigger_class);
                // A null from the factory means the sub-matcher's type was missing or unknown, or
                // its construction failed. One bad entry aborts the whole combined matcher.
                if (matcher == null) {
                    throw new IllegalArgumentException(getType() + " matcher failed to create sub-matcher with configuration: " + matchers_json.getJSONObject(i));
                }
                matchers.add(matcher);
            }
        }
        catch (JSONException e) {
            throw new IllegalArgumentException("Caught an exception while building " + getType() + " matcher.", e);
        }
    }

    protected abstract String getType();
}
