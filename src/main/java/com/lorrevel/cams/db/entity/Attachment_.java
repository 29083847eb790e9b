/*
 * JPA static metamodel for Attachment: the persistence provider fills the volatile attributes at
 * startup so Criteria queries can refer to fields by type, and the string constants name the same
 * attributes for string-based APIs.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Attachment.class)
public abstract class Attachment_ {

	public static volatile SingularAttribute<Attachment, CAMSNotification> notification;
	public static volatile SingularAttribute<Attachment, String> name;
	public static volatile SingularAttribute<Attachment, String> mimeType;
	public static volatile SingularAttribute<Attachment, String> id;

	public static final String NOTIFICATION = "notification";
	public static final String NAME = "name";
	public static final String MIME_TYPE = "mimeType";
	public static final String ID = "id";

}
