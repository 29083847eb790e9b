/*
 * Supplies the per-rule values that rule constructors request by name, on top of the CamsModule
 * graph. RuleFactory creates one of these for each build call.
 */
package com.lorrevel.cams.rule;

import com.lorrevel.cams.CamsModule;
import com.lorrevel.cams.db.entity.RuleConfig;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.ExecutorService;

import javax.inject.Named;

/**
 * The injects list names the rule classes this graph may build, so a rule class left out here
 * cannot be obtained through RuleFactory.
 */
@Module( injects = {MultipleEventsSingleActionRule.class, SingleEventSingleActionRule.class},
         addsTo = CamsModule.class)
public class RuleFactoryConfigModule
{

    private final RuleConfig rule_config;
    private final ExecutorService action_pool;
    private final Class trigger_class;

    public RuleFactoryConfigModule(RuleConfig rule_config,
                                   ExecutorService action_pool,
                                   Class trigger_class) {
        this.rule_config = rule_config;
        this.action_pool = action_pool;
        this.trigger_class = trigger_class;
    }

    @Provides
    @Named("rule_config")
    public RuleConfig getrule_config()
    {
        // Each provider returns the instance passed to the constructor, so nothing is created per
        // request.
        return rule_config;
    }

    @Provides @Named("action_pool")
    public ExecutorService getaction_pool()
    {
        return action_pool;
    }

    @Provides
    @Named("trigger_class")
    public Class gettrigger_class() {
        return trigger_class;
    }
}
