/*
 * Tracks one SMS. The message is fixed in the constructor and hidden from JSON by @JsonIgnore,
 * while id, status and created are serialised. created records when this object was made.
 */
package com.lorrevel.ms.api.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The state of one SMS handed to ms: its id, status and when it was created.
 */
public class SMSStatus
{
    /**
     * Reads 0 until setID assigns a value.
     */
    private long id;
    private String status;
    private final Date created = new Date();
    private final SMSMessage message;

    public SMSStatus( SMSMessage message )
    {
        this.message = message;
    }

    @JsonProperty
    public long getID()
    {
        return this.id;
    }

    public void setID( long id )
    {
        this.id = id;
    }

    @JsonProperty
    public String getStatus()
    {
        return this.status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    @JsonProperty
    public Date getCreated()
    {
        return this.created;
    }

    @JsonIgnore
    public SMSMessage getMessage()
    {
        return this.message;
    }
}
