/*
 * Static JPA metamodel for RuleConfigChangeSet, used to filter or order change sets by rule, time
 * or id in typed Criteria queries.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RuleConfigChangeSet.class)
public abstract class RuleConfigChangeSet_ {

    public static volatile SingularAttribute<RuleConfigChangeSet, Long> id;
    public static volatile SingularAttribute<RuleConfigChangeSet, Long> time;
    /**
     * newValues and oldValues are typed String because the persisted properties are the JSON text
     * getters, not the maps.
     */
    public static volatile SingularAttribute<RuleConfigChangeSet, String> newValues;
    public static volatile SingularAttribute<RuleConfigChangeSet, RuleConfig> ruleConfig;
    public static volatile SingularAttribute<RuleConfigChangeSet, String> oldValues;

    public static final String ID = "id";
    public static final String TIME = "time";
    public static final String NEW_VALUES = "newValues";
    public static final String RULE_CONFIG = "ruleConfig";
    public static final String OLD_VALUES = "oldValues";
}
