/*
 * Typed attribute handles and name constants for SystemEvent, filled by the persistence provider
 * at startup for use in Criteria queries. Because the entity uses property access, the names
 * follow its getters: domain is a String attribute although the field holds a UUID, and the armed
 * flag is alarmsArmed rather than the JSON key alarms_armed. params is a map attribute backed by
 * the SystemEventParams table.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SystemEvent.class)
public abstract class SystemEvent_ {

	public static volatile SingularAttribute<SystemEvent, String> domain;
	public static volatile SingularAttribute<SystemEvent, Long> id;
	public static volatile SingularAttribute<SystemEvent, Long> time;
	public static volatile SingularAttribute<SystemEvent, String> state;
	public static volatile SingularAttribute<SystemEvent, String> source;
	public static volatile SingularAttribute<SystemEvent, String> type;
	public static volatile MapAttribute<SystemEvent, String, String> params;
	public static volatile SingularAttribute<SystemEvent, Boolean> alarmsArmed;

	public static final String DOMAIN = "domain";
	public static final String ID = "id";
	public static final String TIME = "time";
	public static final String STATE = "state";
	public static final String SOURCE = "source";
	public static final String TYPE = "type";
	public static final String PARAMS = "params";
	public static final String ALARMS_ARMED = "alarmsArmed";

}
