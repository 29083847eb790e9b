/*
 * Creates rule instances from stored configs. It finds the rule class for the config's type among
 * classes marked BuiltInRule, then gets an instance from a graph extended with that config, action
 * pool and trigger class. Unknown types and construction failures both return null after logging a
 * warning.
 */
package com.lorrevel.cams.rule;

import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.util.ClassLookup;

import dagger.ObjectGraph;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleFactory
{

    private static Logger log = LoggerFactory.getLogger(RuleFactory.class);

    private final ObjectGraph global_deps;

    private final ClassLookup<? extends Rule> class_lookup;

    @Inject
    public RuleFactory(ObjectGraph global_deps) {

        this.global_deps = global_deps;
        this.class_lookup = new ClassLookup<>(BuiltInRule.class);
    }


    public Rule build(RuleConfig cfg, ExecutorService action_pool, Class trigger_class) {
        // A fresh child graph per call keeps each rule's named bindings separate from every other
        // rule's.
        ObjectGraph local_deps = global_deps.plus(new RuleFactoryConfigModule(cfg, action_pool, trigger_class));
        try {
            String type = cfg.getType();
            if (class_lookup.hasImplementingClass(type)) {
                Class<? extends Rule> rule_class = class_lookup.get(type);
                return local_deps.get(rule_class);
            }
        } catch (Exception e) {
            log.warn("Caught exception while building rule of type " + cfg.getType() +
                              " for " + cfg.getTriggerType(), e);
        }

        log.warn("Failed to create rule of type '" + cfg.getType() + "'");
        return null;
    }
}
