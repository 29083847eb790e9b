/*
 * Contract for storing JSON documents keyed by DocumentInfo: saving, metadata updates, deletion,
 * lookups by id, type, owner or metadata, and bulk export and import of whole types as
 * DocumentSets. Callers can group several calls in one transaction with doTransaction, or with
 * getInTransaction when a result is needed. Operations that record who acted take a
 * LoginNameProvider, so the current login name is fetched at the moment it is needed.
 */
package com.lorrevel.configdb.repository;

import com.lorrevel.configdb.model.Document;
import com.lorrevel.configdb.model.DocumentConflictException;
import com.lorrevel.configdb.model.DocumentInfo;
import com.lorrevel.configdb.model.DocumentNotFoundException;
import com.lorrevel.configdb.model.DocumentSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * A repository for persisting documents. The data format of the document is JSON.
 */
public interface DocumentRepository {
  /**
   * Executes an action in a transaction.
   *
   * @param action Runnable action
   */
  void doTransaction(final Runnable action);

  /**
   * Executes an action in a transaction.
   *
   * @param <T>        Returned object type
   * @param action     Supplier action to execute, whose return value will be returned.
   * @return Result from the Supplier action.
   */
  <T> T getInTransaction(Supplier<T> action);

  /**
   * Declares DocumentConflictException, the 409 case, for a conflicting save; the provider
   * supplies the acting user's login name.
   */
  void saveDocument(final LoginNameProvider loginNameProvider, final Document<JSONObject> document)
      throws DocumentConflictException;

  void updateMetaData(
      final DocumentInfo documentInfo,
      JSONObject metadata)
      throws DocumentNotFoundException;

  /**
   * Unlike hardDeleteDocument, this takes a LoginNameProvider, so it can record who deleted; an
   * unknown key raises DocumentNotFoundException, the 404 case.
   */
  void deleteDocument(final LoginNameProvider loginNameProvider, final DocumentInfo key)
      throws DocumentNotFoundException;

  void hardDeleteDocument(final DocumentInfo documentInfo);

  Document<JSONObject> findById(final DocumentInfo key) throws DocumentNotFoundException;

  Document<JSONObject> findByIdAndState(final DocumentInfo key) throws DocumentNotFoundException;

  List<DocumentInfo> listAllDocumentIds(final String type);

  List<DocumentInfo> listMyDocumentIds(final String type, final String principalName);

  /**
   * The most general listing: filter selects documents, descriptionFieldsToInclude picks fields,
   * and documentExtractor receives two JSONObjects per document; the overloads below take fewer of
   * these parameters.
   */
  List<JSONObject> listDocumentIdsAndDescriptions(
      String type,
      Predicate<Document<JSONObject>> filter,
      Set<String> descriptionFieldsToInclude,
      BiConsumer<JSONObject, JSONObject> documentExtractor);

  List<JSONObject> listDocumentIdsAndDescriptions(
      String type, Predicate<Document<JSONObject>> documentPredicate,
      Set<String> descriptionsFields);

  List<JSONObject> listDocumentIdsAndDescriptions(
      String type, Predicate<Document<JSONObject>> documentPredicate);

  /**
   * getAll and putAll exchange a whole type as DocumentSets, each holding a DocumentInfo and its
   * entries by key; removeAll takes only the type.
   */
  List<DocumentSet<JSONObject>> getAll(final String type);

  void putAll(final String type, List<DocumentSet<JSONObject>> documentSets);

  void removeAll(final String type);

  List<String> getDocsForMetadata(
      final String type,
      final String metadataKey,
      final String metadataValue);

  /**
   * Unlike getDocsForMetadata, which returns strings for one key and value pair, this takes a key
   * alone and returns whole documents in lists mapped by string.
   */
  Map<String,List<Document<JSONObject>>> getDocsForMetadataKey(final String type, final String metadataKey);

  List<String> getDocsForDomain(
          final String type,
          final String domain
          );

  List<Document<JSONObject>> findByMetadata(final String type, final JSONObject metadata);

  JSONObject getMetaData(DocumentInfo documentInfo);
}
