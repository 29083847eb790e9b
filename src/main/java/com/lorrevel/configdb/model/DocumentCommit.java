/*
 * Holds one recorded change to a document: its commit id, author, date kept as a plain string,
 * kind of change, and the JSON bodies before and after. Setters fill it and getters read it back.
 * Nothing here checks that the old and new documents match the commit type, so a DELETE commit may
 * still carry a new document if a caller sets one.
 */
package com.lorrevel.configdb.model;

import org.json.JSONObject;

public class DocumentCommit {
    private String commitId;
    private String m_author;
    private String m_commitDate;
    private CommitType m_commitType;
    private JSONObject m_oldDocument;
    private JSONObject m_newDocument;

    public CommitType getCommitType() {
        return m_commitType;
    }

    public void setCommitType(CommitType commitType) {
        m_commitType = commitType;
    }

    public void setOldDocument(JSONObject oldDocument) {
        m_oldDocument = oldDocument;
    }

    public void setNewDocument(JSONObject newDocument) {
        m_newDocument = newDocument;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public void setAuthor(String author) {
        m_author = author;
    }

    public void setCommitDate(String commitDate) {
        m_commitDate = commitDate;
    }

    public String getAuthor() {
        return m_author;
    }

    public String getCommitDate() {
        return m_commitDate;
    }

    public JSONObject getOldDocument() {
        return m_oldDocument;
    }

    public JSONObject getNewDocument() {
        return m_newDocument;
    }

    @Override
    public String toString() {
        // The summary leaves out the commit type and both JSON documents, so logging a commit
        // never prints document bodies.
        return "DocumentCommit{" + "commitId='" + commitId + '\'' + ", m_author='" + m_author + '\'' + ", m_commitDate=" + m_commitDate + '}';
    }
}
