/*
 * Describes a stored document's identity and bookkeeping: id, type, creator and creation time,
 * last modifier and modification time, and state. An instance can be built from a QueryDSL
 * projection or tuple, from header maps, or field by field. buildHeader writes the seven values
 * under the db_document_* keys that the header constructor reads back, so the two round-trip.
 * Equality and hashing use only id and type, so two infos for one document with different
 * timestamps or state compare equal. The class also holds shared metadata key names used
 * elsewhere.
 */
package com.lorrevel.configdb.model;

import com.lorrevel.configdb.generated.QDocumentinfo;
import com.evs.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.querydsl.core.Tuple;
import com.querydsl.core.annotations.QueryProjection;

import javax.ws.rs.core.MultivaluedMap;

public class DocumentInfo {
  /**
   * The METADATA_ constants are key names only; unlike the DOCUMENT_ keys, neither buildHeader nor
   * the header constructor reads or writes them.
   */
  public static final String METADATA_PRINCIPAL_NAME = "principalName";

  public static final String DOCUMENT_ID = "db_document_id";
  public static final String DOCUMENT_TYPE = "db_document_type";
  public static final String DOCUMENT_CREATED_BY = "db_document_created_by";
  public static final String DOCUMENT_CREATED_ON = "db_document_created_on";
  public static final String DOCUMENT_MODIFIED_BY = "db_document_modified_by";
  public static final String DOCUMENT_MODIFIED_ON = "db_document_modified_on";
  public static final String DOCUMENT_STATE = "db_document_state";

  /**
   * Possible values for the state field; this class never sets or checks state against them, it
   * only copies whatever it is given.
   */
  public static final String STATE_NOT_ACTIVE = "NOT_ACTIVE";
  public static final String STATE_ACTIVE = "ACTIVE";

  // policy constants
  public static final String METADATA_POLICY_TYPE = "policyType";
  public static final String METADATA_POLICY_NAME = "policyName";
  public static final String METADATA_POLICY_SCOPE = "policyScope";

  // encoder configuration constants
  public static final String METADATA_ENCODER_CONFIG_TYPE = "encoderConfigType";
  public static final String METADATA_ENCODER_CONFIG_NAME = "encoderConfigName";
  public static final String METADATA_ENCODER_CONFIG_SCOPE = "encoderConfigScope";

  // user application settings constants
  public static final String METADATA_USER_APP_SETTINGS_APP_ID = "app_id";
  public static final String METADATA_USER_APP_SETTINGS_USER_ID = "user_id";

  // email related constants
  public static final String METADATA_MAIL_TEMPLATE_TYPE = "mail_template_type";
  public static final String METADATA_MAIL_TEMPLATE_SCOPE = "mail_template_scope";
  public static final String METADATA_MAIL_TEMPLATE_LANGUAGE_CODE = "mail_template_language_code";

  private String documentId;
  private String type;
  private String createdBy;
  private long createdOn;
  private String modifiedBy;
  private long modifiedOn;
  private String state;

  @QueryProjection
  public DocumentInfo(String documentId, String type, String createdBy, long createdOn, String modifiedBy, long modifiedOn, String state) {
    this.documentId = documentId;
    this.type = type;
    this.createdBy = createdBy;
    this.createdOn = createdOn;
    this.modifiedBy = modifiedBy;
    this.modifiedOn = modifiedOn;
    this.state = state;
  }

  /**
   * Reads each column from a QueryDSL tuple by its path; createdOn and modifiedOn unbox into long
   * fields, so those columns must not be null here.
   */
  public DocumentInfo(final QDocumentinfo di, final Tuple tuple) {
    this.documentId = tuple.get(di.documentId);
    this.type = tuple.get(di.type);
    this.createdBy = tuple.get(di.createdBy);
    this.createdOn = tuple.get(di.createdOn);
    this.modifiedBy = tuple.get(di.modifiedBy);
    this.modifiedOn = tuple.get(di.modifiedOn);
    this.state = tuple.get(di.state);
  }

  public DocumentInfo() {
  }

  /**
   * Uses only the first value of each header, passed through String.valueOf, so later values for a
   * key are ignored and a null first value becomes the text "null"; keys outside the seven
   * DOCUMENT_ constants are skipped. Because the try sits inside the per-key lambda, a bad number
   * only affects its own field: db_document_created_on "abc" logs a warning, createdOn stays 0,
   * and the remaining headers are still applied.
   */
  public DocumentInfo(final MultivaluedMap<String, Object> headers) {
    headers.forEach((key, values) -> {
      final String value = String.valueOf(values.get(0));
      try {
        switch (key) {
          case DOCUMENT_ID:
            this.documentId = value;
            break;
          case DOCUMENT_TYPE:
            this.type = value;
            break;
          case DOCUMENT_CREATED_BY:
            this.createdBy = value;
            break;
          case DOCUMENT_CREATED_ON:
            this.createdOn = Long.parseLong(value);
            break;
          case DOCUMENT_MODIFIED_BY:
            this.modifiedBy = value;
            break;
          case DOCUMENT_MODIFIED_ON:
            this.modifiedOn = Long.parseLong(value);
            break;
          case DOCUMENT_STATE:
            this.state = value;
            break;
          default:
            break;
        }
      } catch (final Exception e) {
        Slf4jLoggerManager.getSystemLogger().warn("Caught exception while parsing document headers.", e);
      }
    });
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final DocumentInfo that = (DocumentInfo) o;

    if (documentId != null ? !documentId.equals(that.documentId) : that.documentId != null) return false;
    return type != null ? type.equals(that.type) : that.type == null;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields equals compares, so equal infos always share a hash; with
    // documentId and type both null the result is 31*0+0 = 0.
    int result = documentId != null ? documentId.hashCode() : 0;
    result = 31 * result + (type != null ? type.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "DocumentInfo{"
        + "documentId='" + documentId + '\''
        + ", type='" + type + '\''
        + ", createdBy='" + createdBy + '\''
        + ", createdOn=" + createdOn
        + ", modifiedBy='" + modifiedBy + '\''
        + ", modifiedOn=" + modifiedOn
        + ", state='" + state + '\''
        + '}';
  }

  @JsonProperty
  public String getDocumentId() {
    return documentId;
  }

  public void setDocumentId(final String documentId) {
    this.documentId = documentId;
  }

  @JsonProperty
  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  @JsonProperty
  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(final String createdBy) {
    this.createdBy = createdBy;
  }

  @JsonProperty
  public long getCreatedOn() {
    return createdOn;
  }

  public void setCreatedOn(final long createdOn) {
    this.createdOn = createdOn;
  }

  @JsonProperty
  public String getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(final String modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  @JsonProperty
  public long getModifiedOn() {
    return modifiedOn;
  }

  public void setModifiedOn(final long modifiedOn) {
    this.modifiedOn = modifiedOn;
  }

  @JsonProperty
  public String getState() {
    return state;
  }

  public void setState(final String state) {
    this.state = state;
  }

  /**
   * Appends rather than replaces, so calling it on a map that already holds these keys gives each
   * key two values, and the header constructor would read only the first. Timestamps go in as Long
   * objects; the reading side turns them back with String.valueOf and Long.parseLong.
   */
  public void buildHeader(final MultivaluedMap<String, Object> headers) {
    headers.add(DOCUMENT_ID, documentId);
    headers.add(DOCUMENT_TYPE, type);
    headers.add(DOCUMENT_CREATED_BY, createdBy);
    headers.add(DOCUMENT_CREATED_ON, createdOn);
    headers.add(DOCUMENT_MODIFIED_BY, modifiedBy);
    headers.add(DOCUMENT_MODIFIED_ON, modifiedOn);
    headers.add(DOCUMENT_STATE, state);
  }
}
