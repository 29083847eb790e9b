/*
 * Mutable bean for one stored version of a document. The content type T is chosen by the caller,
 * while metadata is always an org.json JSONObject. version is kept as a String and createdOn as a
 * long, with no checks or conversion here.
 */
package com.lorrevel.configdb.model;

import org.json.JSONObject;

/**
 * One version of a document: its info, metadata, content and who created it when.
 *
 * @param <T> The content type.
 */
public class Document<T> {
    private DocumentInfo documentInfo;
    private JSONObject metadata;
    private T documentContent;
    private String version;
    private String createdBy;
    /**
     * A primitive, so an unset value reads as 0 rather than null.
     */
    private long createdOn;

    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public T getDocumentContent() {
        return documentContent;
    }

    public void setDocumentContent(T documentContent) {
        this.documentContent = documentContent;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }
}
