package com.lorrevel.cams.action;

import com.lorrevel.cams.CamsModule;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

import org.json.JSONObject;

/** Module for local dependencies in ActionFactory. */
@Module(injects = {CommandAction.class, NotificationAction.class},
        addsTo = CamsModule.class)
public class ActionFactoryConfigModule {

    /** The raw config for the current action. */
    private final JSONObject action_config;

    /** The rule for this action. */
    private final String rule_id;

    /** The trigger class for the current action. */
    private final Class trigger_class;

    /** Set the config for this Action. */
    public ActionFactoryConfigModule(JSONObject action_config,
                                String rule_id,
                                Class trigger_class) {
        // Values are stored as given without null checks, and the providers return these same
        // references.
        this.action_config = action_config;
        this.rule_id = rule_id;
        this.trigger_class = trigger_class;
    }

    /** Inject the raw config. */
    @Provides @Named("action_config")
    public JSONObject getaction_config() {
        // The Named strings must match the consumers' Named values exactly; for example,
        // CommandAction asks for "action_config".
        return action_config;
    }

    /** Inject the rule ID. */
    @Provides @Named("rule_id")
    public String getrule_id() {
        return rule_id;
    }

    /** Provide the trigger. */
    @Provides @Named("trigger_class")
    public Class gettrigger_class() {
        return trigger_class;
    }
}
