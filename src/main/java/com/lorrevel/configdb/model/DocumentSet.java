package com.lorrevel.configdb.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Versions of one document by key, with the shared info. The fields are public and mutable.
 */
public class DocumentSet<T> {
  public static class Entry<T> {
    public T content;
    public JSONObject metadata;
    public String createdBy;
    public long createdOn;
  }

  /**
   * DocumentInfo of this document set.
   */
  public DocumentInfo info = new DocumentInfo();

  /**
   * Documents in the set, by key.
   */
  public Map<String, Entry<T>> documents = new HashMap<>();
}
