/*
 * Dagger module added on top of the CamsModule graph for one build call, exposing that call's
 * action configuration as the named action_config binding for the four notifiers it injects.
 */
package com.lorrevel.cams.action.notifier;

import com.lorrevel.cams.CamsModule;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

import org.json.JSONObject;

@Module(
        injects = {
            EmailNotifier.class,
            SmsNotifier.class,
            TVINotifier.class,
            WebhookNotifier.class
        },
        addsTo = CamsModule.class
)
public class NotifierFactoryConfigModule {
    private final JSONObject action_config;

    public NotifierFactoryConfigModule(JSONObject action_config) {
        this.action_config = action_config;
    }

    @Provides @Named("action_config")
    public JSONObject getaction_config() {
        return action_config;
    }
}
