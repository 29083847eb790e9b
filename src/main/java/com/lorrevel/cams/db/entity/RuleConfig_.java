/*
 * Typed handles to the persistent attributes of RuleConfig, used to build type-checked JPA
 * Criteria queries. The persistence provider fills the volatile static fields when the persistence
 * unit starts, so they are null before then. The string constants give the same attribute names to
 * code that builds paths from text. domains is a set of strings and config is a map from string
 * keys to string values, so both are collection attributes.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RuleConfig.class)
public abstract class RuleConfig_ {

	public static volatile SingularAttribute<RuleConfig, String> name;
	public static volatile SingularAttribute<RuleConfig, String> encoders;
	public static volatile SetAttribute<RuleConfig, String> domains;
	public static volatile SingularAttribute<RuleConfig, String> id;
	public static volatile SingularAttribute<RuleConfig, String> triggerType;
	public static volatile SingularAttribute<RuleConfig, String> tag;
	public static volatile SingularAttribute<RuleConfig, String> type;
	public static volatile MapAttribute<RuleConfig, String, String> config;
	public static volatile SingularAttribute<RuleConfig, Boolean> enabled;

	public static final String NAME = "name";
	public static final String ENCODERS = "encoders";
	public static final String DOMAINS = "domains";
	public static final String ID = "id";
	public static final String TRIGGER_TYPE = "triggerType";
	public static final String TAG = "tag";
	public static final String TYPE = "type";
	public static final String CONFIG = "config";
	public static final String ENABLED = "enabled";

}
