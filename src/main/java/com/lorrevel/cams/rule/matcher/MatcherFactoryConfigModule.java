/*
 * Dagger module that carries one matcher's construction parameters into a child graph.
 * MatcherFactory creates one module per build call and adds it to the global graph. The three
 * provider methods then hand back the constructor arguments under qualifier names.
 */
package com.lorrevel.cams.rule.matcher;

import com.lorrevel.cams.CamsModule;

import dagger.Module;
import dagger.Provides;

import java.util.Set;
import java.util.UUID;

import javax.inject.Named;

import org.json.JSONObject;

/**
 * local_deps.get serves only the classes listed in injects. A matcher class left out of this list
 * makes MatcherFactory.build log the exception and return null.
 */
@Module(
        addsTo = CamsModule.class,
        injects = {
                NotificationRuleMatcher.class,
                NotificationStateChangeMatcher.class,
                SystemEventPropertyMatcher.class,
                AndMatcher.class,
                OrMatcher.class,
                NotMatcher.class,
                AnyExternalTriggerMatcher.class
        }
)
public class MatcherFactoryConfigModule {

    // Instance Variables
    private final Set<UUID> domains;
    private final JSONObject matcher_config;
    private final Class trigger_class;

    public MatcherFactoryConfigModule(Set<UUID> domains, JSONObject matcher_config, Class trigger_class) {
        this.domains = domains;
        this.matcher_config = matcher_config;
        this.trigger_class = trigger_class;
    }

    @Provides
    @Named("domains")
    public Set<UUID> getdomains() {
        return domains;
    }

    @Provides
    @Named("matcher_config")
    public JSONObject getmatcher_config() {
        return matcher_config;
    }

    @Provides
    @Named("trigger_class")
    public Class gettrigger_class() {
        return trigger_class;
    }
}
