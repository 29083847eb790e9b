/*
 * Carries one push request: an id, the message text and its request time, plus an endpoint ARN, a
 * validity flag and a second id that Jackson leaves out of JSON output. Ids may be given as
 * strings, which are parsed into UUIDs. They can be read back as strings, with an empty string
 * returned when an id is missing.
 */
package com.lorrevel.ms.api.amazonsns.core;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.UUID;

public class AmazonSNSRequest {

    private UUID amazonId;
    private String message;
    /**
     * Serialized as a day-month-year hour:minute string rather than as a numeric timestamp.
     */
    @JsonFormat(shape= JsonFormat.Shape.STRING, pattern="dd-MM-yyyy HH:mm")
    private Date requestedOn;
    @JsonIgnore
    private String endpoint;
    @JsonIgnore
    private boolean valid;
    @JsonIgnore
    private UUID tviId;

    /**
     * Both ids arrive as strings and go through the String setters, so a malformed id is stored as
     * null instead of failing construction.
     */
    public AmazonSNSRequest(String amazonId, String tviId, String endpoint, boolean valid, String message, Date requestedOn) {
        setAmazonId(amazonId);
        setTviId(tviId);
        setEndpoint(endpoint);
        setValid(valid);
        setMessage(message);
        setRequestedOn(requestedOn);
    }

    public Date getRequestedOn() {
        return requestedOn;
    }

    public void setRequestedOn(Date requestedOn) {
        this.requestedOn = requestedOn;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }


    public UUID getAmazonId() {
        return amazonId;
    }

    /**
     * Excluded from JSON so that only the UUID form from getAmazonId is written; returns "" when
     * no id is set.
     */
    @JsonIgnore
    public String getAmazonIdAsString() {
        if (amazonId == null) {
            return "";
        }
        return amazonId.toString();
    }

    public void setAmazonId(UUID amazonId) {
        this.amazonId = amazonId;
    }

    /**
     * Only IllegalArgumentException is caught. An input such as "abc" stores null, while a null
     * argument lets the NullPointerException from UUID.fromString reach the caller.
     */
    public void setAmazonId(String amazonId) {
        try {
            this.amazonId = UUID.fromString(amazonId);
        } catch (IllegalArgumentException e){
            this.amazonId = null;
        }
    }

    public UUID getTviId() {
        return tviId;
    }

    @JsonIgnore
    public String getTviIdAsString() {
        if (tviId == null) {
            return "";
        }
        return tviId.toString();
    }

    public void setTviId(UUID tviId) {
        this.tviId = tviId;
    }

    /**
     * Follows the same parsing rule as setAmazonId(String).
     */
    public void setTviId(String tviId) {
        try {
            this.tviId = UUID.fromString(tviId);
        } catch (IllegalArgumentException e){
            this.tviId = null;
        }
    }
}
