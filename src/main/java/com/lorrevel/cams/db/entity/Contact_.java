/*
 * Static JPA metamodel for Contact, exposing its contactInfo string attribute both typed and by
 * name for Criteria queries.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Contact.class)
public abstract class Contact_ {

	public static volatile SingularAttribute<Contact, String> contactInfo;
	
	public static final String CONTACT_INFO = "contactInfo";
}
