/*
 * Base web exception for document errors: it hands the message and HTTP status to
 * WebApplicationException and keeps the document type and id so a handler can tell which document
 * failed.
 */
package com.lorrevel.configdb.model;

import javax.ws.rs.WebApplicationException;

public class DocumentException extends WebApplicationException {
    private String documentType;
    private String documentId;

    public DocumentException(
            final String documentType, final String documentId, final String msg, final int httpStatus) {
        super(msg, httpStatus);
        this.documentType = documentType;
        this.documentId = documentId;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getDocumentId() {
        return documentId;
    }
}
