/*
 * Signals a missing document identified by type and id, passing HTTP 404 and a message such as
 * "NOT_FOUND with documentType: a and id: b" to the base document exception.
 */
package com.lorrevel.configdb.model;

import javax.ws.rs.core.Response;

public class DocumentNotFoundException extends DocumentException {
    public DocumentNotFoundException(final String documentType, final String documentId) {
        super(
                documentType,
                documentId,
                buildMessage(documentType, documentId),
                Response.Status.NOT_FOUND.getStatusCode());
    }

    private static String buildMessage(final String documentType, final String documentId) {
        return String.format("NOT_FOUND with documentType: %s and id: %s", documentType, documentId);
    }
}
