/*
 * Typed attribute handles and matching name constants for RuleTriggerEvent, filled in by the
 * persistence provider at startup and used in Criteria queries. triggers is an ordered list of
 * Long values, and ruleId is a plain String attribute rather than an association.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RuleTriggerEvent.class)
public abstract class RuleTriggerEvent_ {

	public static volatile SingularAttribute<RuleTriggerEvent, Long> id;
	public static volatile SingularAttribute<RuleTriggerEvent, Long> time;
	public static volatile SingularAttribute<RuleTriggerEvent, String> ruleId;
	public static volatile ListAttribute<RuleTriggerEvent, Long> triggers;

	public static final String ID = "id";
	public static final String TIME = "time";
	public static final String RULE_ID = "ruleId";
	public static final String TRIGGERS = "triggers";

}
