/*
 * Static JPA metamodel for the Encoder embeddable, giving its encoderName attribute for Criteria
 * queries.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Encoder.class)
public abstract class Encoder_ {

	public static volatile SingularAttribute<Encoder, String> encoderName;
	
	public static final String ENCODER_NAME = "encoderName";
}
