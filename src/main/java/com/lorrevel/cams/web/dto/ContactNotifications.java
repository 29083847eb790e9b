/*
 * Collects the notification ids of one contact. The list is final and only grows through
 * addUpdatedNotification, and the getter hands out the live list, so the JSON shows every id
 * added.
 */
package com.lorrevel.cams.web.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications of one contact that a bulk update changed. Ordered by contact.
 */
public class ContactNotifications implements Comparable<ContactNotifications> {

    private String contact;
    private final List<Long> updatedNotifications = new ArrayList<>();

    public ContactNotifications () { }

    @JsonProperty (value = "contact")
    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    @JsonProperty (value = "updated_notifications")
    public List<Long> getUpdatedNotifications() {
        return updatedNotifications;
    }

    public void addUpdatedNotification(Long id) {
        updatedNotifications.add(id);
    }

    @Override
    public int compareTo(ContactNotifications other) {
        // Throws NullPointerException if either contact is unset, so every contact must be filled
        // in before a list of these is sorted. Two entries for the same contact compare as equal.
        return contact.compareTo(other.contact);
    }
}
