/*
 * Rule that fires one action when a trigger satisfies every configured matcher. The constructor
 * parses the config's "matchers" entry as a JSON array, builds one Matcher per element via
 * MatcherFactory, then parses "action" and builds the Action via ActionFactory; any failure
 * surfaces as IllegalArgumentException. process filters a trigger through the matchers and, on
 * success, hands it to executeAction.
 */
package com.lorrevel.cams.rule;

import com.lorrevel.cams.action.Action;
import com.lorrevel.cams.action.ActionFactory;
import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.db.entity.SystemEvent;
import com.lorrevel.cams.rule.matcher.Matcher;
import com.lorrevel.cams.rule.matcher.MatcherFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;

@BuiltInRule
public class SingleEventSingleActionRule extends Rule {

    /**
     * Filled once in the constructor and read by process; an empty array in the config gives an
     * empty list, which lets every matchable trigger pass.
     */
    protected List<Matcher> matchers;
    protected Action action;
    public static final String TYPE = "SingleEventSingleActionRule";

    @Inject
    public SingleEventSingleActionRule(ObjectMapper om,
    MatcherFactory matcher_factory,
    ActionFactory action_factory,
    @Named("rule_config") RuleConfig cfg,
    @Named("action_pool") ExecutorService action_pool,
    @Named("trigger_class") Class trigger_class) throws IllegalArgumentException {
        super(cfg, action_pool);

        try {

            // Get the configuration for our Matchers and add them to the list of matchers for this rule.
            String matcher_config_str = cfg.getConfig().get("matchers");
            if (matcher_config_str != null) {
                // The value is JSON text holding an array of objects; an array of two objects
                // yields two matchers, kept in array order.
                List<JSONObject> matcher_configs = om.readValue(matcher_config_str,
                    new TypeReference<List<JSONObject>>() {});

                // Set up our matchers.
                matchers = new ArrayList<>();
                for (JSONObject matcher_config : matcher_configs) {
                    Matcher matcher = matcher_factory.build(cfg.getDomainIds(), matcher_config, trigger_class);
                    // A null from the factory is treated as bad config rather than skipped, so one
                    // unusable matcher rejects the whole rule.
                    if (matcher == null) {
                        throw new IllegalArgumentException("Failed to create matcher while building " + getType() 
                        + " rule: '" + matcher_config_str + "'");
                    }
                    matchers.add(matcher);
                }

            }
            else {
                throw new IllegalArgumentException("Failed to create rule. No matcher configuration in rule."); 
            }

            // Get the rule's action.
            String action_config_str = cfg.getConfig().get("action");
            JSONObject action_config = om.readValue(action_config_str, JSONObject.class);
            action = action_factory.build(action_config, cfg.getId(), trigger_class);
            if (action == null) {
                throw new IllegalArgumentException("Failed to create action while building " + 
                getType() + " rule: '" + action_config_str + "'");
            }
        }
        catch (IOException|JSONException e) {
            throw new IllegalArgumentException("Caught exception while trying to build " 
            + getType() + " rule.", e);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public <T> List<T> process (T trigger) {

        // Is this an event that is not marked as matchable?
        if ((SystemEvent.class.isInstance(trigger))
        && !(eventIsMatchable((SystemEvent)trigger))) {
            return null;
        }

        // Do we match?
        for (Matcher matcher : matchers) {
            if (!(matcher.match(trigger))) {
                if(log.isDebugEnabled()){
                    log.debug("cams: Trigger {} did NOT match rule of type {} with id {} ", trigger.toString(), TYPE, this.getId());
                }
                return null;
            } else {
                if(log.isDebugEnabled()){
                    log.debug("cams: Trigger {} matched rule of type {} with id {} ", trigger.toString(), TYPE, this.getId());
                }
            }
        }

        // The matched trigger is wrapped in a one-element list, which is both passed to
        // executeAction and returned to signal a match.
        List<T> triggers = new ArrayList<T>();
        triggers.add(trigger);
        executeAction(action, triggers);

        return triggers;
    }
}
