/*
 * JPA entity for an image stored against a notification, with its JSON names fixed by Jackson
 * annotations on the getters. Because the mapping annotations sit on getters, JPA uses property
 * access, so every persisted value passes through these getter and setter pairs.
 */
package com.lorrevel.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * An image attached to a notification. The id is the object-store reference taken from the
 * event's OBJREF: image parameter, so it is assigned, not generated.
 */
@Entity
public class Attachment {

	/**
	 * Never generated here: it must be set before the entity is persisted, and as the primary key
	 * it cannot repeat.
	 */
	private String id;

	private String name;

	private String mimeType;

	private CAMSNotification notification;

	public void setId(String id) {
		this.id = id;
	}

	@Id
	@Column(name = "id")
	@JsonProperty("id")
	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "name")
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	public void setMimeType(String mime_type) {
		this.mimeType = mime_type;
	}

	@Column(name = "mime_type")
	@JsonProperty("mime_type")
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * This is the owning side of the link, because notification_id is written from this field, so
	 * setting it is what ties the row to a notification.
	 */
	public void setNotification(CAMSNotification notification) {
		this.notification = notification;
	}

	// The notification already lists its attachments, so the link back is left out of JSON.
	@ManyToOne
	@JoinColumn(name = "notification_id")
	@JsonIgnore
	public CAMSNotification getNotification() {
		return notification;
	}
}
