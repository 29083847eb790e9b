/*
 * Typed attribute handles and name constants for SystemEventMatchEvent, set by the persistence
 * provider when the persistence unit starts and null before that. event and matcherId are typed as
 * plain Long values and ruleId as a String, so Criteria queries compare them as values, not as
 * joined entities.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SystemEventMatchEvent.class)
public abstract class SystemEventMatchEvent_ {

	public static volatile SingularAttribute<SystemEventMatchEvent, Long> id;
	public static volatile SingularAttribute<SystemEventMatchEvent, Long> time;
	public static volatile SingularAttribute<SystemEventMatchEvent, Long> event;
	public static volatile SingularAttribute<SystemEventMatchEvent, String> ruleId;
	public static volatile SingularAttribute<SystemEventMatchEvent, Long> matcherId;

	public static final String ID = "id";
	public static final String TIME = "time";
	public static final String EVENT = "event";
	public static final String RULE_ID = "ruleId";
	public static final String MATCHER_ID = "matcherId";

}
