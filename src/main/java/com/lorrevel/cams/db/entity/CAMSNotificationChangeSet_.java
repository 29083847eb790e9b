/*
 * JPA static metamodel for CAMSNotificationChangeSet, filled by the persistence provider so
 * Criteria queries can name its attributes by type; the constants give the same names as strings.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CAMSNotificationChangeSet.class)
public abstract class CAMSNotificationChangeSet_ {

	public static volatile SingularAttribute<CAMSNotificationChangeSet, CAMSNotification> notification;
	public static volatile SingularAttribute<CAMSNotificationChangeSet, String> editor;
	public static volatile SingularAttribute<CAMSNotificationChangeSet, Long> id;
	public static volatile SingularAttribute<CAMSNotificationChangeSet, Long> time;
	/**
	 * These map to the JSON text columns behind getNewValues and getOldValues, so a query compares
	 * serialized text, not the maps.
	 */
	public static volatile SingularAttribute<CAMSNotificationChangeSet, String> newValues;
	public static volatile SingularAttribute<CAMSNotificationChangeSet, String> oldValues;

	public static final String NOTIFICATION = "notification";
	public static final String EDITOR = "editor";
	public static final String ID = "id";
	public static final String TIME = "time";
	public static final String NEW_VALUES = "newValues";
	public static final String OLD_VALUES = "oldValues";

}
