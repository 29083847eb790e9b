/*
 * Holds an SMS request body, the recipient numbers and the text, and exposes both to Jackson
 * through the annotated getters.
 */
package com.lorrevel.ms.api.sms;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SMSMessage
{
    private String[] to_list;
    private String content;
    
    @JsonProperty
    public String[] getToList()
    {
        return this.to_list;
    }
    
    /**
     * Varargs, so a caller can pass one recipient, several, or a whole array, which is stored as
     * given.
     */
    public void setToList( String ... to )
    {
        this.to_list = to;
    }
    
    @JsonProperty
    public String getContent()
    {
        return this.content;
    }
    
    public void setContent( String content )
    {
        this.content = content;
    }
}
