/*
 * Signals a conflict on a document identified by type and id, passing HTTP 409 and a message such
 * as "CONFLICT with documentType: a and id: b" to the base document exception.
 */
package com.lorrevel.configdb.model;

import javax.ws.rs.core.Response;

public class DocumentConflictException extends DocumentException {
    public DocumentConflictException(final String documentType, final String documentId) {
        super(
                documentType,
                documentId,
                buildMessage(documentType, documentId),
                Response.Status.CONFLICT.getStatusCode());
    }

    private static String buildMessage(final String documentType, final String documentId) {
        return String.format("CONFLICT with documentType: %s and id: %s", documentType, documentId);
    }
}
