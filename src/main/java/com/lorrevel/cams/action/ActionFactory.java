package com.lorrevel.cams.action;

import com.lorrevel.cams.util.ClassLookup;

import dagger.ObjectGraph;

import java.lang.annotation.Annotation;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates action objects, according to an action type string and a configuration.
 *
 */
public class ActionFactory {

    /** Logger. **/
    private static Logger log = LoggerFactory.getLogger(ActionFactory.class);

    /** Application's "global" dependencies. */
    private final ObjectGraph global_deps;

    /** Lookup of Action classes by type name. */
    private final ClassLookup<? extends Action> class_lookup;

    /** Look up Action classes annotated with {@link BuiltInAction}. */
    @Inject
    public ActionFactory(ObjectGraph global_deps) {
        // Only classes marked with BuiltInAction can be found by type name; this is the
        // constructor used for injection.
        this(global_deps, BuiltInAction.class);
    }

    /** Like the single-arg constructor, but you can supply your own annotation. */
    public ActionFactory(ObjectGraph global_deps,
                            Class<? extends Annotation> action_annotation) {
        this.global_deps = global_deps;

        // The lookup is built once per factory and reused by every build call.
        class_lookup = new ClassLookup<>(action_annotation);
    }

    /** Build an action, according to its configuration.
     * @param action_config Static configuration for the action.
     * @param rule_id The ID of the rule this action belongs to.
     * @param trigger_class The type of trigger that the action responds to.
*/
    public Action build(JSONObject action_config, String rule_id,
                                Class trigger_class) throws JSONException {

        /* Add an ActionFactoryConfigModule that contains dependencies just for
         * this action. */
        ObjectGraph local_deps = global_deps.plus(
                                    new ActionFactoryConfigModule(action_config,
                                                                    rule_id,
                                                                    trigger_class));

        // The child graph is already created at this point, even if the type lookup below fails.
        String type;
        try {
            // A missing "type" key makes get throw JSONException; it is logged and rethrown
            // unchanged so callers still see the original exception.
            type = action_config.get("type").toString();
        } catch (Exception e) {
            log.warn("Failed to get type for action.", e);
            throw e;
        }

        // A type with no matching class gives IllegalArgumentException, which is distinct from the
        // JSONException for a missing key.
        if (class_lookup.hasImplementingClass(type)) {
            Class<? extends Action> action_class = class_lookup.get(type);
            // The instance comes from the per-action child graph, so the named action_config,
            // rule_id and trigger_class values belong to this action only.
            return local_deps.get(action_class);
        } else {
            throw new IllegalArgumentException(
                        "Unknown action type: " + type);
        }
    }
}
