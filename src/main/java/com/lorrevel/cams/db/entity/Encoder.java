/*
 * Embeddable value holding a single encoder name, stored in the encoder_name column of whichever
 * table embeds it. Two encoders are equal exactly when their names are equal, and hashCode uses
 * the same name, so both agree when encoders are kept in sets.
 */
package com.lorrevel.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonValue;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.hibernate.annotations.Index;

@Embeddable
public class Encoder {

	private String encoderName;
	
	/**
	 * JPA needs this no-argument constructor to create the embeddable before it fills the name
	 * through the setter.
	 */
	public Encoder() {
		
	}
	
	public Encoder(String encoderName) {
		this.encoderName = encoderName;
	}

	@JsonValue
	@Column(name = "encoder_name")
	@Index(name = "encoder_index")
	public String getEncoderName() {
		return this.encoderName;
	}

	public void setEncoderName(String encoder_name) {
		this.encoderName = encoder_name;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Encoder)) return false;

        Encoder encoder = (Encoder)o;

        return new EqualsBuilder()
                        .append(this.encoderName, encoder.encoderName)
                        .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(11, 19)
                        .append(this.encoderName)
                        .toHashCode();
    }
    
    @Override
    public String toString() {
    	return new ToStringBuilder(this)
    			.append("encoderName", this.encoderName)
    			.toString();
    }
}
