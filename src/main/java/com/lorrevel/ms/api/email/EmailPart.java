/*
 * Describes one part of an email as read from and written to JSON: its MIME type, encoding, body
 * and whether the body is a template. Nulls are left out of output and unknown input fields are
 * ignored. EmailResource rejects a part that is missing its type, encoding or body.
 */
package com.lorrevel.ms.api.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailPart {

    private String mimeType;
    /**
     * Defaults to false when the field is absent from the input.
     */
    private boolean templated;
    private String encoding;
    private String body;

    public EmailPart() {}

    /**
     * Field-by-field copy. The fields are strings and a boolean, so the copy shares no mutable
     * state with the original.
     */
    public EmailPart(EmailPart part) {
        this.mimeType = part.mimeType;
        this.templated = part.templated;
        this.encoding = part.encoding;
        this.body = part.body;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isTemplated() {
        return templated;
    }

    public void setTemplated(boolean templated) {
        this.templated = templated;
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
}
