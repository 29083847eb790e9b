/*
 * Jackson DTO for an attachment in an e-mail request. Unknown JSON properties are ignored rather
 * than rejected, and null fields are left out when written. With only one of body and
 * bodyObjectRef set, only that one appears. Field names keep Jackson's defaults, such as mimeType
 * and bodyObjectRef, rather than snake_case.
 */
package com.lorrevel.ms.api.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A file sent with an e-mail: either its body inline, or a reference to it in the object store.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {

    private String name;
    private String mimeType;
    /**
     * Kept as given; nothing here checks it against the body.
     */
    private String encoding;
    private String body;
    private String bodyObjectRef;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBodyObjectRef() {
        return bodyObjectRef;
    }

    public void setBodyObjectRef(String bodyObjectRef) {
        this.bodyObjectRef = bodyObjectRef;
    }
}
