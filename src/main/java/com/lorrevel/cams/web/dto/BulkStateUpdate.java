/*
 * Jackson DTO whose getters fix the snake_case names from_state, to_state and
 * contact_notifications. The cams tests read to_state and
 * contact_notifications[0].updated_notifications from a BulkStateUpdate broadcast event.
 */
package com.lorrevel.cams.web.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Sent after each batch of a bulk state change: the states involved and, per contact, the
 * notifications the batch changed.
 */
public class BulkStateUpdate {

    private String fromState;
    private String toState;
    /**
     * Null until set; Jackson's default settings write null rather than an empty array when no
     * list was supplied.
     */
    private List<ContactNotifications> contactNotifications;

    /**
     * No-argument constructor for Jackson's deserialisation.
     */
    public BulkStateUpdate () { }

    @JsonProperty (value = "from_state")
    public String getFromState() {
        return fromState;
    }

    public void setFromState(String fromState) {
        this.fromState = fromState;
    }

    @JsonProperty (value = "to_state")
    public String getToState() {
        return toState;
    }

    public void setToState(String toState) {
        this.toState = toState;
    }

    @JsonProperty (value = "contact_notifications")
    public List<ContactNotifications> getContactNotifications() {
        return contactNotifications;
    }

    public void setContactNotifications(List<ContactNotifications> contactNotifications) {
        this.contactNotifications = contactNotifications;
    }
}
