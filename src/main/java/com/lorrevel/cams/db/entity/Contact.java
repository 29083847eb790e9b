/*
 * Holds a single contact string, stored in a contact_info column of whatever embeds it. Through
 * @JsonValue it is written to JSON as that bare string rather than as an object. Commons-lang
 * builders supply equality, hashing and toString over that one field.
 */
package com.lorrevel.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonValue;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Embeddable value type for one entry of a notification's to list. equals and hashCode use
 * contactInfo alone, so the same contact appears once in a Set.
 */
@Embeddable
public class Contact {

	private String contactInfo;

	/**
	 * JPA needs a no-argument constructor to build the embeddable when it loads rows.
	 */
	public Contact() {

	}

	public Contact(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	@JsonValue
	@Column(name = "contact_info")
	public String getContactInfo() {
		return this.contactInfo;
	}

	public void setContactInfo(String contact_info) {
		this.contactInfo = contact_info;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// instanceof also rejects null, and a subclass instance with the same value compares
		// equal.
		if (!(o instanceof Contact)) return false;

		Contact contact = (Contact) o;

		return new EqualsBuilder()
				.append(this.contactInfo, contact.contactInfo)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder requires odd seeds. Two Contacts with the same contactInfo, both null
		// included, hash alike, which matches equals.
		return new HashCodeBuilder(13, 23)
				.append(this.contactInfo)
				.toHashCode();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("contactInfo", this.contactInfo)
				.toString();
	}
}
