/*
 * Pairs one document's identity with the ordered list of its commits, exposed to Jackson through
 * annotated getters.
 */
package com.lorrevel.configdb.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DocumentCommitLog {
    private DocumentInfo m_documentInfo;
    private List<DocumentCommit> m_commits;

    /**
     * Jackson takes the property name from this getter, so the JSON key is documentId even though
     * the value is the whole DocumentInfo.
     */
    @JsonProperty
    public DocumentInfo getDocumentId() {
        return m_documentInfo;
    }

    public void setDocumentId(DocumentInfo documentInfo) {
        m_documentInfo = documentInfo;
    }

    @JsonProperty
    public List<DocumentCommit> getCommits() {
        return m_commits;
    }

    public void setCommits(List<DocumentCommit> commits) {
        m_commits = commits;
    }

    @Override
    public String toString() {
        return "DocumentCommitLog{" + "m_documentId=" + m_documentInfo + ", m_commits=" + m_commits + '}';
    }
}
