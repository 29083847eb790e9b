/*
 * Records one edit to a notification: the edited fields' new and original values in two maps, plus
 * the editor and the time. The mapping annotations sit on getters, so the persistence provider
 * stores each map as a JSON text column, serializing it on every get and parsing it back into the
 * same map on every set. JSON output exposes the maps directly and shows the notification only by
 * its id.
 */
package com.lorrevel.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.hibernate.annotations.Type;

@Entity
public class CAMSNotificationChangeSet {
	/**
	 * Final and created before any setter runs, so setOldValues refills this map in place and a
	 * map taken from getOldValuesAsMap keeps seeing later changes.
	 */
	private final Map<String, Object> old_values;

	private final Map<String, Object> new_values = new HashMap<String, Object>();

	private CAMSNotification notification;

	private Long id;

	private String editor;

	private long time;


	public CAMSNotificationChangeSet() {
		super();
		old_values = new HashMap<String, Object>();
	}

	public CAMSNotificationChangeSet(CAMSNotification notification) {
		this();
		this.notification = notification;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	@JsonProperty("id")
	public Long getId() {
		return id;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Column()
	@JsonProperty("time")
	public long getTime() {
		return this.time;
	}

	@ManyToOne
	@JoinColumn(name = "notification_id")
	public CAMSNotification getNotification() {
		return notification;
	}

	public void setNotification(CAMSNotification notification) {
		this.notification = notification;
	}

	@Transient
	@JsonProperty("notification")
	public void setNotificationId(long id) {
		// Builds a new notification that carries only the id, which is enough for the many-to-one
		// join column when JSON input names its notification by number.
		this.notification = new CAMSNotification();
		this.notification.setId(id);
	}

	@Transient
	@JsonProperty("notification")
	public long getNotificationId() {
		// Returns -1 when no notification is set, so serialized output still has a number.
		return notification == null ? -1 : this.notification.getId();
	}

	@Column(length = EntityConstants.LOB_DEFAULT_SIZE)
	@JsonIgnore
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Basic(fetch = FetchType.EAGER)
	public String getNewValues() {

		// A fresh ObjectMapper per call; the checked processing error is rethrown unchecked so
		// this getter keeps a plain signature, unlike getOldValues.
		try {
			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(new_values);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	public void setNewValues(String new_values) throws IOException {

		ObjectMapper om = new ObjectMapper();
		// Parsing happens before clear, so malformed JSON throws and leaves the current values
		// untouched; for example {"state":"READ"} becomes one entry, state mapped to READ.
		Map<String, Object> new_map = om.readValue(new_values, new TypeReference<Map<String, Object>>() {
		});
		this.new_values.clear();
		this.new_values.putAll(new_map);
	}

	@Transient
	@JsonProperty("new_values")
	public Map<String, Object> getNewValuesAsMap() {
		return new_values;
	}

	@Column(length = EntityConstants.LOB_DEFAULT_SIZE)
	@JsonIgnore
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Basic(fetch = FetchType.EAGER)
	public String getOldValues() throws JsonProcessingException {

		ObjectMapper om = new ObjectMapper();
		return om.writeValueAsString(old_values);
	}

	public void setOldValues(String old_values) throws JsonParseException, JsonMappingException, IOException {

		ObjectMapper om = new ObjectMapper();
		Map<String, Object> new_map = om.readValue(old_values, new TypeReference<Map<String, Object>>() {
		});
		this.old_values.clear();
		this.old_values.putAll(new_map);
	}

	@Transient
	@JsonProperty("old_values")
	public Map<String, Object> getOldValuesAsMap() {
		return old_values;
	}

	@Column
	@JsonProperty("editor")
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public boolean hasChanged(String field_name) {
		// Checks keys only, so a field recorded with a null new value still counts as changed.
		return this.new_values.containsKey(field_name);
	}

	@JsonIgnore
	public <T> T getNewValue(String field_name, Class<T> field_type) {
		// Unchecked cast, so a wrong type fails where the caller uses the result; after a JSON
		// round trip a Long 5 comes back as Integer 5, and asking for Long.class then fails.
		return (T) new_values.get(field_name);
	}

	@JsonIgnore
	public <T> T getOriginalValue(String field_name, Class<T> field_type) {
		// Returns null both for an unrecorded field and for one whose original value was null;
		// hasChanged tells them apart.
		return (T) old_values.get(field_name);
	}

	/**
	 * Records the new and the original value of a field.
	 */
	public <T> void addChange(String field_name, T new_value, T original_value) {
		// Both maps share the key; recording the same field twice overwrites both values rather
		// than keeping the first original.
		this.new_values.put(field_name, new_value);
		this.old_values.put(field_name, original_value);
	}

	/**
	 * Compares by content and the notification's id, not by its own id; either side may lack a
	 * notification.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CAMSNotificationChangeSet)) {
			return false;
		}
		CAMSNotificationChangeSet that = (CAMSNotificationChangeSet) o;
		return new EqualsBuilder().append(time, that.time).append(old_values, that.old_values)
							      .append(new_values, that.new_values)
							      .append(notification == null ? null : notification.getId(),
							              that.notification == null ? null : that.notification.getId())
							      .append(editor, that.editor).isEquals();
	}

	/**
	 * The same for every change set: each field that equals compares may still change, or the
	 * notification gain its id, while the change set sits in a revision history set.
	 */
	@Override
	public int hashCode() {
		return CAMSNotificationChangeSet.class.hashCode();
	}


}
