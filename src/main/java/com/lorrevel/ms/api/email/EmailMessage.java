/*
 * Jackson DTO for an e-mail request. It ignores unknown properties when read and omits nulls when
 * written. It validates nothing, so a null or empty recipient list, subject or parts list is
 * accepted. The setters store the caller's array, lists and map as they are, so later changes by
 * the caller show through.
 */
package com.lorrevel.ms.api.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * An e-mail to send: recipients, subject, body parts, attachments and the values that fill
 * templated parts.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailMessage {

    /**
     * An array, so the JSON gives toList as a list of strings.
     */
    private String[] toList;
    private String subject;
    private List<EmailPart> parts;
    private List<Attachment> attachments;
    /**
     * Same map type that EmailTemplateEngine.process takes for its replacements.
     */
    private Map<String, Object> replacements;

    public String[] getToList() {
        return toList;
    }

    public void setToList(String[] toList) {
        this.toList = toList;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<EmailPart> getParts() {
        return parts;
    }

    public void setParts(List<EmailPart> parts) {
        this.parts = parts;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public Map<String, Object> getReplacements() {
        return replacements;
    }

    public void setReplacements(Map<String, Object> replacements) {
        this.replacements = replacements;
    }
}
