/*
 * Holds notifications grouped by state for a JSON response: a summary list, a detail list and a
 * flag telling the client whether more pages follow. Jackson writes the annotated getters under
 * the names they give.
 */
package com.lorrevel.cams.web.dto;

import com.lorrevel.cams.db.entity.CAMSNotification;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class NotificationByState {

    private List<NotificationSummary> summary;
    private List<CAMSNotification> details;

    private boolean hasMorePages;

    public NotificationByState () { }

    /**
     * Jackson's default naming skips a has-prefixed getter, so this annotation is what exposes the
     * flag as has_more_pages.
     */
    @JsonProperty (value = "has_more_pages")
    public boolean hasMorePages () {
        return hasMorePages;
    }

    public void setHasMorePages (boolean hasMorePages){
        this.hasMorePages = hasMorePages;
    }

    @JsonProperty (value = "summary")
    public List<NotificationSummary> getSummary() {
        return summary;
    }

    public void setSummary(List<NotificationSummary> summary) {
        this.summary = summary;
    }

    @JsonProperty (value = "details")
    public List<CAMSNotification> getDetails() {
        return details;
    }

    public void setDetails(List<CAMSNotification> details) {
        this.details = details;
    }

    /**
     * False for a null list as well as for an empty one.
     */
    public boolean hasDetails() { return (details != null && !details.isEmpty()); }

}
