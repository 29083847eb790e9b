/*
 * Tracks one e-mail. The message is fixed at construction and kept out of JSON, while the id,
 * status and created time are written out. created is stamped when this object is built, not when
 * the mail goes out.
 */
package com.lorrevel.ms.api.email;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The state of one e-mail handed to ms: its id, status and when it was created.
 */
public class EmailStatus
{
    /**
     * A primitive, so it reads 0 until setID is called.
     */
    private long id;
    private String status;
    private final Date created = new Date();
    private final EmailMessage message;

    public EmailStatus( EmailMessage message )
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
    public EmailMessage getMessage()
    {
        return this.message;
    }
}
