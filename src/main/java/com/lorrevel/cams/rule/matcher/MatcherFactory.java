/*
 * Builds a matcher from its JSON configuration. The type field names the class, which a
 * ClassLookup finds among classes annotated BuiltInMatcher, and a child object graph supplies the
 * domains, configuration and trigger class to that class's constructor. Failures to read the type,
 * find the class or construct it are logged and become a null return, so callers such as
 * MultipleMatchers must check the result.
 */
package com.lorrevel.cams.rule.matcher;

import com.lorrevel.cams.util.ClassLookup;

import dagger.ObjectGraph;

import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    Generic Matcher Factory
    Creates new matchers by looking up the matcher class for the configured type.
 */
public class MatcherFactory {

    private static Logger log = LoggerFactory.getLogger(MatcherFactory.class);

    private final ClassLookup<? extends Matcher> class_lookup;
    private final ObjectGraph global_deps;


    @Inject
    public MatcherFactory(ObjectGraph global_deps) {
        this.global_deps = global_deps;
        class_lookup = new ClassLookup<>(BuiltInMatcher.class);
    }

    public Matcher build(Set<UUID> domains, JSONObject matcher_config, Class trigger_class) {

        // Create a new object graphs using a new config module
        ObjectGraph local_deps = global_deps.plus(
                new MatcherFactoryConfigModule(domains,matcher_config,trigger_class)
        );

        String type = null;
        try {
            // A missing type key makes get throw, and the catch handles it. toString also accepts
            // non-string values, so a numeric type becomes its decimal text before the lookup.
            type = matcher_config.get("type").toString();
        } catch (Exception e) {
            log.warn("Failed to type for matcher.", e);
            return null;
        }

        try {
            if (type != null) {
                Class<? extends Matcher> matcher_class = class_lookup.get(type);
                if (matcher_class != null) {
                    return local_deps.get(matcher_class);
                }
            }
        } catch (Exception e) {
            log.warn("Caught exception while creating new matcher of type " + type, e);
        }
        log.warn("Failed to create matcher for type: " + type);
        return null;
    }

}
