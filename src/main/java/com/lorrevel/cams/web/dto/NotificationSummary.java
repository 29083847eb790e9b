/*
 * A pair of state and count, written as {"state":...,"count":...}. The tests look for exactly that
 * shape in the summary and count responses.
 */
package com.lorrevel.cams.web.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The number of notifications in one state. Built by the criteria multiselect of state and count.
 */
public class NotificationSummary {

    private String state;
    private Long count;

    public NotificationSummary () { }

    /**
     * Argument order and types (String, Long) must match the selected columns, since a criteria
     * construct looks the constructor up by them. A criteria count yields a Long.
     */
    public NotificationSummary (String state, Long count) {
        this.state = state;
        this.count = count;
    }

    @JsonProperty (value = "state")
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @JsonProperty (value = "count")
    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }
}
