/*
 * JPA static metamodel for the CAMSNotification entity, used to build type-checked Criteria API
 * queries and fetch paths. The persistence provider assigns each volatile static attribute when
 * the persistence unit starts, so they read as null before then. Singular attributes describe
 * scalar or single-reference properties, and set and list attributes describe collections; the
 * generic arguments give the owning entity and the value or element type. The string constants
 * repeat each attribute name for APIs that take property names as text.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CAMSNotification.class)
public abstract class CAMSNotification_ {

    public static volatile SetAttribute<CAMSNotification, CAMSNotificationChangeSet> revisionHistory;
    public static volatile SingularAttribute<CAMSNotification, CAMSNotification> parent;
	public static volatile ListAttribute<CAMSNotification, Attachment> attachments;
	public static volatile SingularAttribute<CAMSNotification, String> subject;
	public static volatile SetAttribute<CAMSNotification, Encoder> encoders;
	public static volatile SetAttribute<CAMSNotification, String> domains;
	public static volatile SingularAttribute<CAMSNotification, String> rule;
	public static volatile SetAttribute<CAMSNotification, Contact> toList;
	public static volatile SingularAttribute<CAMSNotification, String> content;
	public static volatile SingularAttribute<CAMSNotification, String> metaData;
	public static volatile SetAttribute<CAMSNotification, CAMSNotification> children;
	public static volatile SingularAttribute<CAMSNotification, Long> id;
	public static volatile SingularAttribute<CAMSNotification, String> state;
	public static volatile SingularAttribute<CAMSNotification, Long> time;
	public static volatile SetAttribute<CAMSNotification, SystemEvent> events;
	
	/**
	 * These names must match the attribute fields above exactly, because a misspelt name is not
	 * caught at compile time and only fails when a path is resolved from it.
	 */
	public static final String REVISION_HISTORY = "revisionHistory";
	public static final String PARENT = "parent";
	public static final String ATTACHMENTS = "attachments";
	public static final String SUBJECT = "subject";
	public static final String ENCODERS = "encoders";
	public static final String DOMAINS = "domains";
	public static final String RULE = "rule";
	public static final String TO_LIST = "toList";
	public static final String CONTENT = "content";
	public static final String META_DATA = "metaData";
	public static final String CHILDREN = "children";
	public static final String ID = "id";
	public static final String STATE = "state";
	public static final String TIME = "time";
	public static final String EVENTS = "events";
}
