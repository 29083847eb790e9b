package com.lorrevel.configdb.model;

import com.fasterxml.jackson.annotation.JsonRawValue;

/**
 * A DocumentContent contains the raw value of the document so that we can bypass Jackson.
 *
 * @param <T> The document type.
 */
public class DocumentContent<T> {
    /**
     * Written into JSON as is, so its toString() must already be valid JSON.
     */
    private T documentContent;

    public DocumentContent() {
    }

    public DocumentContent(T documentContent) {
        this.documentContent = documentContent;
    }

    /**
     * Jackson emits the value's toString() unquoted and unescaped instead of serializing it.
     */
    @JsonRawValue
    public T getDocumentContent() {
        return documentContent;
    }

    public void setDocumentContent(T documentContent) {
        this.documentContent = documentContent;
    }

    @Override
    public String toString() {
        if (documentContent != null) {
            return documentContent.toString();
        } else {
            return "DocumentContent: <NULL>";
        }
    }
}
