package com.lorrevel.configdb.client;

import com.lorrevel.configdb.model.Document;
import com.lorrevel.configdb.model.DocumentCommitLog;
import com.lorrevel.configdb.model.DocumentConflictException;
import com.lorrevel.configdb.model.DocumentException;
import com.lorrevel.configdb.model.DocumentInfo;
import com.lorrevel.configdb.model.DocumentNotFoundException;
import com.lorrevel.configdb.model.DocumentSet;
import com.lorrevel.utils.rest.providers.JacksonObjectMapperProvider;
import com.evs.utils.logger.Slf4jLoggerManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.hk2.utilities.reflection.ParameterizedTypeImpl;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Client for interacting with the content management server. It connects to the server and provides CRUD API's to the
 * data in the server.
 * <p>
 * The ConfigDbClient is congfigured with a particular document type T.
 */
public class ConfigDbClient<T> {

    public static final String CONFIG_DB_DOCUMENT_TYPE_CAMS = "cams_config";
    public static final String CONFIG_DB_DOCUMENT_TYPE_USER_CONFIGURATION = "user_config";
    public static final String CONFIG_DB_DOCUMENT_TYPE_POLICY = "policy_config";
    public static final String CONFIG_DB_DOCUMENT_TYPE_ENCODER_CONFIGURATION = "encoder_config";
    public static final String CONFIG_DB_DOCUMENT_TYPE_ENCODER_SCHEDULE_ACTION = "encoder_schedule_action";
    public static final String CONFIG_DB_DOCUMENT_TYPE_USER_APP_SETTING = "user_app_setting";
    public static final String CONFIG_DB_DOCUMENT_TYPE_MAIL_TEMPLATE = "mail_template";

    private final Logger m_logger = Slf4jLoggerManager.getSystemLogger();

    private final Client m_client;
    private final String m_serverPath;

    /**
     * These are built once per client for the fixed content class and reused by every read of
     * typed documents.
     */
    private final GenericType<Document<T>> m_documentType;
    private final GenericType<List<Document<T>>> m_documentListType;
    private final GenericType<List<DocumentSet<T>>> m_documentSetListType;
    private final GenericType<Map<String, List<Document<T>>>> m_documentListMapType;

    /**
     * Constructs the client
     *
     * @param serverPath  - the server path to connect to (e.g. http://localhost:8080/documentsrestapi)
     * @param contentType - the content class type (e.g. ServiceConfiguration.class)
     */
    public ConfigDbClient(String serverPath, Class<T> contentType) {

        m_serverPath = serverPath;

        // configure the JAX-RS client
        final ClientConfig jaxRsConfig = new ClientConfig();

        // set the logging:
        if (Boolean.valueOf(System.getProperty("debug.configdbclient"))) {
            // The filter is registered only when the system property debug.configdbclient reads
            // "true", ignoring case. If the property is absent, Boolean.valueOf(null) gives false.
            jaxRsConfig.register(new LoggingFilter());
        }

        // register the JSON handler for nice JSON converting.
        jaxRsConfig.register(new JacksonFeature());
        // JacksonFeature does the JSON reading and writing. The provider is registered by class,
        // so Jersey creates the instance.
        jaxRsConfig.register(JacksonObjectMapperProvider.class);

        // instantiate the client.
        m_client = ClientBuilder.newClient(jaxRsConfig);

        // these types are needed for some operations ...

        final Type documentType = new ParameterizedTypeImpl(Document.class, new Type[] { contentType });
        // The GenericTypes are built from a runtime Type because T is erased. An anonymous
        // GenericType subclass here would capture the type variable T rather than the concrete
        // class, and Jackson could not bind the content. For example, with contentType Foo.class
        // this is Document<Foo>, and the list type below is List<Document<Foo>>.
        m_documentType = new GenericType<Document<T>>(documentType);
        m_documentListType = new GenericType<List<Document<T>>>(new ParameterizedTypeImpl(List.class, new Type[] { documentType }));

        final Type documentSetType = new ParameterizedTypeImpl(DocumentSet.class, new Type[] { contentType });
        m_documentSetListType = new GenericType<List<DocumentSet<T>>>(new ParameterizedTypeImpl(List.class, new Type[] { documentSetType }));

        // This map type is used only by getDocsForEncoders, whose response maps a String key to a
        // list of documents.
        m_documentListMapType = new GenericType<Map<String, List<Document<T>>>>(
                new ParameterizedTypeImpl(Map.class, new Type[] { String.class, new ParameterizedTypeImpl(List.class, new Type[] { documentType }) }));
    }

    /**
     * Represents the result returned by {@link #save} operations - contains the document ID and new version assigned to the saved
     * document by the server.
     */
    public static class SaveResult {
        /**
         * info comes from the response headers on save. newVersion is null when it comes from
         * updateMetaData.
         */
        public DocumentInfo info;
        public String newVersion;

        public static SaveResult build(DocumentInfo info, String newVersion) {
            final SaveResult res = new SaveResult();
            res.info = info;
            res.newVersion = newVersion;
            return res;
        }
    }

    /**
     * Updates just the metadata of an existing document
     *
     * @param info         document information
     * @param metadata     new metadata document
     * @param onBehalfOf   user who wants to perform the save
     * @param jwtCookie    - JWT token for authenticating against the server
     * @return return the saved doc response
     */
    public Optional<SaveResult> updateMetaData(DocumentInfo info, final JSONObject metadata, String onBehalfOf, final String jwtCookie) {
        // Both the type and the id fill the URI template, so each must be non-empty before the URI
        // is built.
        verifyDocId(info);

        final URI uri = UriBuilder.fromPath(m_serverPath)
                .path("/document/{documentType}/id/{documentId}/metadata")
                .build(info.getType(), info.getDocumentId());

        final Invocation.Builder request = m_client.target(uri)
                .request()
                .cookie(jwtCookie(jwtCookie));

        // The header is sent only for a non-empty onBehalfOf. Null and "" both leave it out.
        if (StringUtils.isNotEmpty(onBehalfOf)) {
            request.header("ON_BEHALF_OF", onBehalfOf);
        }

        // save or update the document
        final Response saveDocumentResponse = request.put(Entity.entity(metadata, MediaType.APPLICATION_JSON_TYPE));

        // Any status other than the accepted 2xx codes throws here before a result is built.
        try {
            handleResponseStatus(info, jwtCookie, saveDocumentResponse);
        } finally {
            saveDocumentResponse.close();
        }

        // return a result with a null version - because we don't have the actual version number.
        return Optional.of(SaveResult.build(info, null));
    }

    /**
     * Saves the document to the server along with its metadata. Uses the current user info to authenticate the operation.
     *
     * @param doc       the document to save. It must have the correct document id information already
     * @param jwtCookie - JWT token for authenticating against the server
     * @return the saved document - new version and other new data from the server
     */
    public SaveResult save(Document<T> doc, String jwtCookie) throws DocumentException {
        return save(doc, null, jwtCookie);
    }

    /**
     * Saves the document to the server along with its metadata, optionally on behalf of another user.
     *
     * @param doc        the document to save. It must have the correct document id information already
     * @param onBehalfOf User to act on behalf of
     * @param jwtCookie  - JWT token for authenticating against the server
     * @return the saved document - new version and other new data from the server
     */
    public SaveResult save(Document<T> doc, String onBehalfOf, String jwtCookie) throws DocumentException {
        verifyDoc(doc);
        verifyDocId(doc.getDocumentInfo());

        final DocumentInfo documentInfo = doc.getDocumentInfo();
        final JSONObject meta = doc.getMetadata();
        final T content = doc.getDocumentContent();

        // build the request
        final Invocation.Builder request;
        String method;

        // With a version, the request goes as PUT to the .../version/{versionId} URI. Without one,
        // it goes as POST to the plain id URI. A 409 from either path surfaces as
        // DocumentConflictException through handleResponseStatus.
        if (doc.getVersion() != null) {
            // verify the doc has a proper version - then use PUT:
            request = buildRequestWithVersion(documentInfo, doc.getVersion(), meta, jwtCookie);
            method = "PUT";
        } else {
            // no version, use POST and just create or update
            request = buildRequest(documentInfo, meta, jwtCookie);
            method = "POST";
        }

        // The header is sent only for a non-empty onBehalfOf. Null and "" both leave it out.
        if (StringUtils.isNotEmpty(onBehalfOf)) {
            request.header("ON_BEHALF_OF", onBehalfOf);
        }

        // save or update the document
        final Response saveDocumentResponse = request.method(method, Entity.entity(content, MediaType.APPLICATION_JSON_TYPE));

        // The try/finally closes the response even when handleResponseStatus throws. The headers
        // are read inside the try, before close.
        try {
            handleResponseStatus(doc.getDocumentInfo(), jwtCookie, saveDocumentResponse);

            final SaveResult result = new SaveResult();
            // The returned DocumentInfo is rebuilt from the response headers, not copied from the
            // request. newVersion is null when the server sends no db_document_version header.
            result.info = fromHeader(saveDocumentResponse);
            result.newVersion = saveDocumentResponse.getHeaderString("db_document_version");
            return result;
        } finally {
            saveDocumentResponse.close();
        }
    }

    /**
     * Every request authenticates with a cookie named Current-JWT holding the given token.
     */
    private Cookie jwtCookie(final String jwtCookie) {
        return new Cookie("Current-JWT", jwtCookie);
    }

    private void handleResponseStatus(DocumentInfo documentInfo, String jwtCookie, Response response) {
        handleResponseStatus(documentInfo.getType(), documentInfo.getDocumentId(), response);
    }

    private void handleResponseStatus(String documentType, String documentId, Response response) {
        // fromStatusCode returns null for any code missing from the Response.Status enum, such as
        // 418. That case ends in IllegalStateException rather than a DocumentException, so callers
        // catching DocumentException will not see it.
        final Response.Status responseStatus = Response.Status.fromStatusCode(response.getStatus());
        if (responseStatus == null) {
            throw new IllegalStateException("No response status code!");
        }

        switch (responseStatus) {
            case CONFLICT:
                throw new DocumentConflictException(documentType, documentId);

            case NOT_FOUND:
                throw new DocumentNotFoundException(documentType, documentId);

            // Only these four 2xx codes count as success. Any other code, including 206 or a 3xx
            // redirect, falls through to the default branch and throws DocumentException with that
            // code.
            case OK:
            case NO_CONTENT:
            case ACCEPTED:
            case CREATED:
                return;

            case FORBIDDEN: {
                final String msg = String.format("Forbidden code. DocId: %s, code: %s, status: %s",
                        documentId, response.getStatus(), response.getStatusInfo().getReasonPhrase());
                m_logger.warn(msg);
                throw new DocumentException(documentType, documentId, msg, responseStatus.getStatusCode());
            }

            case UNAUTHORIZED: {
                final String msg = String.format("Unauthorized response code. DocId: %s, code: %s, status: %s",
                        documentId, response.getStatus(), response.getStatusInfo().getReasonPhrase());
                m_logger.warn(msg);
                throw new DocumentException(documentType, documentId, msg, responseStatus.getStatusCode());
            }

            default: {
                final String msg = String.format("Unexpected response code. DocId: %s, code: %s, status: %s",
                        documentId, response.getStatus(), response.getStatusInfo().getReasonPhrase());
                m_logger.warn(msg);
                throw new DocumentException(documentType, documentId, msg, responseStatus.getStatusCode());
            }
        }
    }

    private Invocation.Builder buildRequest(DocumentInfo documentInfo, JSONObject meta, String jwtCookie) {
        // Query parameters are added to the builder before build(). The build arguments fill the
        // template variables in order, type then id.
        final UriBuilder uriFromTempPath = UriBuilder.fromPath(m_serverPath).path("/document/{documentType}/id/{documentId}");
        addQueryParams(uriFromTempPath, meta);

        final URI uri = uriFromTempPath.build(documentInfo.getType(), documentInfo.getDocumentId());

        return m_client.target(uri)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .cookie(jwtCookie(jwtCookie));
    }

    private Invocation.Builder buildRequestWithVersion(DocumentInfo documentInfo, String version, JSONObject meta, String jwtCookie) {
        // The build arguments fill {documentType}, {documentId} and {versionId} in that order, so
        // the order of the arguments must match the template.
        final UriBuilder uriFromTempPath = UriBuilder.fromPath(m_serverPath).path("/document/{documentType}/id/{documentId}/version/{versionId}");
        addQueryParams(uriFromTempPath, meta);

        final URI uri = uriFromTempPath.build(documentInfo.getType(), documentInfo.getDocumentId(), version);
        return m_client.target(uri)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .cookie(jwtCookie(jwtCookie));
    }

    /**
     * A null meta adds nothing, which is how delete and plain requests get a bare URI.
     */
    private void addQueryParams(UriBuilder path, JSONObject meta) {
        if (meta == null) {
            // no meta
            return;
        }
        // Each metadata key becomes one query parameter. A JSONArray becomes the same key repeated
        // once per non-null element: {"tag":["a","b"]} gives ?tag=a&tag=b. Any other value is sent
        // as its String.valueOf text, so 5 becomes "5" and a nested JSONObject becomes its JSON
        // text.
        for (final Iterator<String> it = meta.keys(); it.hasNext();) {
            final String key = it.next();
            final Object value = meta.opt(key);
            if (value == null) {
                continue;
            }
            if (value instanceof JSONArray) {
                final JSONArray jsonArray = (JSONArray) value;
                final List<String> metaValues = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.opt(i) != null) {
                        metaValues.add(String.valueOf(jsonArray.opt(i)));
                    }
                }
                path.queryParam(key, metaValues.toArray(new String[metaValues.size()]));
            } else {
                if (String.valueOf(value) != null) {
                    try {
                        // UTF-8 is a charset every JVM must support, so the catch below is not
                        // expected to run. A space goes as %20: the builder keeps %XX as it is but
                        // would send the encoder's + as a plus sign.
                        path.queryParam(key, URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e.toString());
                    }
                } else {
                    Slf4jLoggerManager.getErrorLogger().info("Couldnt convert value for: {} to param", key);
                    throw new RuntimeException("invalid value for " + key);
                }
            }
        }
    }

    /**
     * Content is mandatory because it is the request body. Metadata and version may be null.
     */
    private void verifyDoc(Document<T> doc) {
        if (doc == null) {
            throw new IllegalArgumentException("a doc is required");
        }
        if (doc.getDocumentContent() == null) {
            throw new IllegalArgumentException("document content is required");
        }
    }

    /**
     * Both null and empty strings are rejected. The id and the type are the two template values
     * every document URI needs.
     */
    private void verifyDocId(DocumentInfo documentInfo) {
        if (documentInfo == null) {
            throw new IllegalArgumentException("documentId is required");
        }
        if (StringUtils.isEmpty(documentInfo.getDocumentId())) {
            throw new IllegalArgumentException("documentId.documentId is required");
        }
        if (StringUtils.isEmpty(documentInfo.getType())) {
            throw new IllegalArgumentException("documentId.documentType is required");
        }
    }

    /**
     * Get list of document IDs by config type
     *
     * @param configType - config type to be used. One of values: ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_CAMS,
     *                   ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_USER_CONFIGURATION or ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY
     * @param jwtCookie  - JWT token for authenticating against the server
     * @return List containing the IDs of all documents of the specified config type
     */
    public List<DocumentInfo> listConfig(String configType, String jwtCookie) {
        final URI listDocsUri = UriBuilder.fromPath(m_serverPath)
                .path("/document/{documentType}/documentIds")
                .build(configType);

        final Response response = m_client.target(listDocsUri)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .cookie(jwtCookie(jwtCookie))
                .get();

        try {
            // List calls have no document id, so null is passed and exception messages show no id.
            handleResponseStatus(configType, null, response);

            return response.readEntity(new GenericType<List<DocumentInfo>>() {
            });
        } finally {
            response.close();
        }
    }

    /**
     * Get list of document IDs by config type and user uuid
     *
     * @param configType    config type to be used. One of values: ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_CAMS,
     *                      ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_USER_CONFIGURATION or ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY
     * @param principalName uuid of the user
     * @param jwtCookie     JWT token for authenticating against the server
     * @return List containing the IDs of all documents of the specified config type
     */
    public List<DocumentInfo> listConfigForUser(String configType, String jwtCookie, String principalName) {
        final URI listDocsUri = UriBuilder.fromPath(m_serverPath)
                .path("/document/{documentType}/documentIds/ByUser/" + principalName)
                .build(configType);

        final Response response = m_client.target(listDocsUri)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .cookie(jwtCookie(jwtCookie))
                .get();

        try {
            // There is no document id here, so null goes into any exception message.
            handleResponseStatus(configType, null, response);

            return response.readEntity(new GenericType<List<DocumentInfo>>() {
            });
        } finally {
            response.close();
        }
    }

    /**
     * Get list of document IDs and descriptions by config type
     *
     * @param configType - config type to be used. One of values: ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_CAMS,
     *                   ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_USER_CONFIGURATION or ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY
     * @param jwtCookie  - JWT token for authenticating against the server
     * @return List containing the IDs of all documents of the specified config type and descriptions
     */
    public List<JSONObject> listIdsAndDescriptions(String configType, String jwtCookie) {
        // An empty varargs array adds no query parameters.
        return listIdsAndDescriptions(configType, jwtCookie, new String[0]);
    }

    /**
     * Get list of document IDs and descriptions and any other meta data fields by config type
     *
     * @param extraMetaData list of extra metadata keys
     * @param configType    - config type to be used. One of values: ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_CAMS,
     *                      ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_USER_CONFIGURATION or ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY
     * @param jwtCookie     - JWT token for authenticating against the server
     * @return List containing the IDs of all documents of the specified config type and descriptions
     */
    public List<JSONObject> listIdsAndDescriptions(String configType, String jwtCookie, String... extraMetaData) {
        final URI listDocsUri = UriBuilder.fromPath(m_serverPath)
                .path("/document/{documentType}/documentIdsAndDescriptions")
                .build(configType);

        WebTarget clientTarget = m_client.target(listDocsUri);
        for (String extraMetaDataKey : extraMetaData) {
            // WebTarget is immutable and queryParam returns a new instance, so the result must be
            // reassigned. Each key is sent with an empty value: keys "owner" and "site" give
            // ?owner=&site=.
            clientTarget = clientTarget.queryParam(extraMetaDataKey, "");
        }

        final Response response = clientTarget
                .request(MediaType.APPLICATION_JSON_TYPE)
                .cookie(jwtCookie(jwtCookie))
                .get();

        try {
            // There is no document id here, so null goes into any exception message.
            handleResponseStatus(configType, null, response);

            return response.readEntity(new GenericType<List<JSONObject>>() {
            });
        } finally {
            response.close();
        }
    }

    /**
     * Get list of document IDs and descriptions for user by config type
     *
     * @param configType    - config type to be used. One of values: ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_CAMS,
     *                      ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_USER_CONFIGURATION or ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY
     * @param jwtCookie     - JWT token for authenticating against the server
     * @param principalName uuid of the user
     * @return List containing the IDs of all documents of the specified config type and descriptions
     */
    public List<JSONObject> listIdsAndDescriptionsForUser(String configType, String jwtCookie, String principalName) {
        // An empty varargs array adds no query parameters.
        return listIdsAndDescriptionsForUser(configType, jwtCookie, principalName, new String[0]);
    }

    /**
     * Get list of document IDs and descriptions for user by config type
     *
     * @param configType    - config type to be used. One of values: ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_CAMS,
     *                      ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_USER_CONFIGURATION or ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY
     * @param jwtCookie     - JWT token for authenticating against the server
     * @param principalName uuid of the user
     * @param extraMetaData list of extra meta data keys to return
     * @return List containing the IDs of all documents of the specified config type and descriptions
     */
    public List<JSONObject> listIdsAndDescriptionsForUser(String configType, String jwtCookie, String principalName, String... extraMetaData) {
        final URI listDocsUri = UriBuilder.fromPath(m_serverPath)
                .path("/document/{documentType}/documentIdsAndDescriptions/byUser/" + principalName)
                .build(configType);

        WebTarget clientTarget = m_client.target(listDocsUri);
        for (String extraMetaDataKey : extraMetaData) {
            // WebTarget is immutable, so the target is reassigned for each key. Each key goes out
            // with an empty value.
            clientTarget = clientTarget.queryParam(extraMetaDataKey, "");
        }

        final Response response = clientTarget
                .request(MediaType.APPLICATION_JSON_TYPE)
                .cookie(jwtCookie(jwtCookie))
                .get();

        try {
            // There is no document id here, so null goes into any exception message.
            handleResponseStatus(configType, null, response);

            return response.readEntity(new GenericType<List<JSONObject>>() {
            });
        } finally {
            response.close();
        }
    }


    /**
     * Retrieves the commit log for a document.
     *
     * @param documentInfo with document ID for which to retrieve the commit log
     * @param jwtCookie    - JWT token for authenticating against the server
     * @return the commit log entries for the document, if any.
     */
    public DocumentCommitLog getCommitLog(DocumentInfo documentInfo, String jwtCookie) {

        // There is no verifyDocId here. A null documentInfo fails with NullPointerException while
        // the URI is built.
        final URI commitLogUri = UriBuilder.fromPath(m_serverPath)
                .path("/document/{documentType}/id/{documentId}/commitlog")
                .build(documentInfo.getType(), documentInfo.getDocumentId());

        final Response response = m_client.target(commitLogUri)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .cookie(jwtCookie(jwtCookie))
                .get();
        try {
            handleResponseStatus(documentInfo, jwtCookie, response);

            return response.readEntity(DocumentCommitLog.class);
        } finally {
            response.close();
        }
    }

    /**
     * Retrieves a document by its ID.
     *
     * @param documentInfo containing the document ID to find
     * @param jwtCookie    - JWT token for authenticating against the server
     * @return the document, or throws {@link DocumentNotFoundException} if it isn't found
     * @throws DocumentNotFoundException if there is no doc with the specified ID
     */
    public Document<T> findDocument(DocumentInfo documentInfo, String jwtCookie) throws DocumentNotFoundException {
        verifyDocId(documentInfo);

        final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{documentType}/id/{documentId}");
        final URI uri = uriBuilder.build(documentInfo.getType(), documentInfo.getDocumentId());

        return findDocumentHelper(uri, documentInfo, jwtCookie);
    }

    /**
     * Retrieves a document by its ID and state.
     *
     * @param documentInfo containing the document ID and state to find
     * @param jwtCookie    - JWT token for authenticating against the server
     * @return the document, or throws {@link DocumentNotFoundException} if it isn't found
     * @throws DocumentNotFoundException if there is no doc with the specified ID
     */
    public Document<T> findDocumentByState(DocumentInfo documentInfo, String jwtCookie) throws DocumentNotFoundException {
        verifyDocId(documentInfo);

        // Unlike findDocument, this also requires a non-empty state, because the state fills the
        // {state} template variable.
        if (StringUtils.isEmpty(documentInfo.getState())) {
            throw new IllegalArgumentException("documentId.state is required");
        }

        final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{documentType}/id/{documentId}/state/{state}");
        String state = documentInfo.getState();
        if (state == null) {
            state = "ACTIVE";
        }
        final URI uri = uriBuilder.build(documentInfo.getType(), documentInfo.getDocumentId(), state);

        return findDocumentHelper(uri, documentInfo, jwtCookie);
    }

    private Document<T> findDocumentHelper(URI uri, DocumentInfo documentInfo, String jwtCookie) {
        final Response response = m_client.target(uri)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .cookie(jwtCookie(jwtCookie))
                .get();

        try {
            // The status is checked before the entity is read, so a 404 becomes
            // DocumentNotFoundException rather than a deserialisation error.
            handleResponseStatus(documentInfo, jwtCookie, response);

            // found it! return the document data:
            return response.readEntity(m_documentType);
        } finally {
            response.close();
        }
    }

    /**
     * The response headers supply the fields of the returned DocumentInfo.
     */
    private DocumentInfo fromHeader(Response response) {
        return new DocumentInfo(response.getHeaders());
    }

    /**
     * Deletes the document with the specified ID.
     *
     * @param documentInfo with document ID to delete
     * @param jwtCookie    - JWT token for authenticating against the server
     */
    public void delete(DocumentInfo documentInfo, String jwtCookie) throws DocumentNotFoundException {
        delete(documentInfo, null, jwtCookie);
    }


    /**
     * Deletes the document with the specified ID.
     *
     * @param documentInfo with document ID to delete
     * @param onBehalfOf   if its a delete request then this will decide which user is really doing delete
     * @param jwtCookie    - JWT token for authenticating against the server
     */
    public void delete(DocumentInfo documentInfo, String onBehalfOf, String jwtCookie) throws DocumentNotFoundException {
        delete(documentInfo, onBehalfOf, false, jwtCookie);
    }


    /**
     * Deletes the document with the specified ID.
     *
     * @param documentInfo with document ID to delete
     * @param onBehalfOf   if its a delete request then this will decide which user is really doing delete
     * @param hardDelete   value sent in the HARD_DELETE header, if not null
     * @param jwtCookie    - JWT token for authenticating against the server
     */
    public void delete(DocumentInfo documentInfo, String onBehalfOf, Boolean hardDelete, String jwtCookie) throws DocumentNotFoundException {
        verifyDocId(documentInfo);

        // Passing null metadata gives the same bare .../id/{documentId} URI that save uses for
        // POST, with no query parameters.
        final Invocation.Builder request = buildRequest(documentInfo, null, jwtCookie);

        // Unlike save and updateMetaData, which skip empty strings, this checks only for null. An
        // empty onBehalfOf is sent here as an empty ON_BEHALF_OF header.
        if (onBehalfOf != null) {
            request.header("ON_BEHALF_OF", onBehalfOf);
        }

        if (hardDelete != null) {
            // The Boolean is sent as the header text "true" or "false". The two-argument and
            // three-argument delete overloads pass false, so they always send HARD_DELETE: false.
            // The header is left out only when a caller passes null here.
            request.header("HARD_DELETE", hardDelete);
        }

        final Response response = request.delete();

        try {
            handleResponseStatus(documentInfo, jwtCookie, response);
        } finally {
            response.close();
        }

    }

    /**
     * Given metadata parameters find documents
     */
    public List<Document<T>> listConfigUsingMetadata(String configType, JSONObject metaData, String jwtCookie) {
        // The String overload wraps the token once. The Cookie overloads let a caller reuse one
        // Cookie across calls.
        return listConfigUsingMetadata(configType, metaData, jwtCookie(jwtCookie));
    }

    public List<Document<T>> listConfigUsingMetadata(String configType, JSONObject metaData, final Cookie jwtCookie) {
        // Every failure is rethrown as a plain RuntimeException, including
        // DocumentNotFoundException and DocumentConflictException. Callers must inspect the cause
        // to tell them apart.
        try {
            final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{documentType}/metadata");
            addQueryParams(uriBuilder, metaData);
            final URI listDocsUri = uriBuilder.build(configType);

            final Response response = m_client.target(listDocsUri)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .cookie(jwtCookie)
                    .get();

            try {
                handleResponseStatus(configType, null, response);
                // The response is read with the full runtime type so each Document carries typed
                // content of class T.
                return response.readEntity(m_documentListType);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getErrorLogger().warn("Failing listing config with metadata: {}", configType);
            throw new RuntimeException(e);
        }
    }

    /**
     * Given metadata parameters find documents for a user
     */
    public List<Document<T>> listConfigUsingMetadataForUser(String configType, JSONObject metaData, String jwtCookie, String principalName) {
        // The String overload wraps the token in the Current-JWT cookie and delegates.
        return listConfigUsingMetadataForUser(configType, metaData, jwtCookie(jwtCookie), principalName);
    }

    public List<Document<T>> listConfigUsingMetadataForUser(String configType, JSONObject metaData, final Cookie jwtCookie, String principalName) {
        try {
            final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{documentType}/metadata/byUser/" + principalName);
            addQueryParams(uriBuilder, metaData);
            final URI listDocsUri = uriBuilder.build(configType);

            final Response response = m_client.target(listDocsUri)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .cookie(jwtCookie)
                    .get();

            try {
                handleResponseStatus(configType, null, response);
                return response.readEntity(m_documentListType);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getErrorLogger().warn("Failing listing config with metadata: {}", configType);
            throw new RuntimeException(e);
        }
    }

    /**
     * Backup documents using config type
     */
    public List<DocumentSet<T>> backup(String configType, final String jwtCookie) {
        // The String overload wraps the token in the Current-JWT cookie and delegates.
        return backup(configType, jwtCookie(jwtCookie));
    }

    public List<DocumentSet<T>> backup(String configType, final Cookie jwtCookie) {
        try {
            final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{documentType}/backup");
            final URI listDocsUri = uriBuilder.build(configType);

            final Response response = m_client.target(listDocsUri)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .cookie(jwtCookie)
                    .get();

            try {
                handleResponseStatus(configType, null, response);
                // The backup is a list of DocumentSet of T, the same shape that restore posts
                // back.
                return response.readEntity(m_documentSetListType);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getErrorLogger().warn("Failed to backup config with with type: {}", configType);
            throw new RuntimeException(e);
        }
    }

    /**
     * The String overload wraps the token in the Current-JWT cookie and delegates.
     */
    public void restore(String configType, final List<DocumentSet<T>> backup, final String jwtCookie, boolean removeExisting) {
        restore(configType, backup, jwtCookie(jwtCookie), removeExisting);
    }

    public void restore(String configType, final List<DocumentSet<T>> backup, final Cookie jwtCookie, boolean removeExisting) {
        // As in the other Cookie overloads, any failure, including a non-2xx status, is rethrown
        // as RuntimeException.
        try {
            final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{documentType}/restore");
            final URI listDocsUri = uriBuilder.build(configType);

            final Response response = m_client.target(listDocsUri)
                    .queryParam("remove_existing", removeExisting)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .cookie(jwtCookie)
                    .post(Entity.entity(backup, MediaType.APPLICATION_JSON_TYPE));

            try {
                handleResponseStatus(configType, null, response);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getErrorLogger().warn("Failed to backup config with with type: {}", configType);
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the document IDs of policy docs which have the given UUID as a policyScope
     */

    public List<String> getPolicyDocsForUUID(final String jwtCookie, final String uuid) {
        try {
            final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{document_type}/metadata/{metadata_key}/value/{metadata_value}");
            // The path variables are filled in order: the policy type, the metadata key
            // "policyScope", then the uuid as the value.
            final URI getDocs = uriBuilder.build(ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY, "policyScope", uuid);
            final Response response = m_client.target(getDocs)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .cookie(jwtCookie(jwtCookie))
                    .get();

            // The status is checked before the body is read. A failure of either is wrapped in
            // RuntimeException below.
            try {
                handleResponseStatus(CONFIG_DB_DOCUMENT_TYPE_POLICY, null, response);
                return response.readEntity(new GenericType<List<String>>() {
                });
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getErrorLogger().warn("Failed to get policy docs for " + uuid);
            throw new RuntimeException(e);
        }
    }

    /**
     * get documents of a given type for encoders
     */
    public Map<String, List<Document<T>>> getDocsForEncoders(String documentType, final String jwtCookie) {
        try {
            final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{document_type}/metadata/{metadata_key}");
            // The metadata key is fixed to "encoders". The response is read as a map of lists of
            // documents.
            final URI getDocs = uriBuilder.build(documentType, "encoders");
            final Response response = m_client.target(getDocs)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .cookie(jwtCookie(jwtCookie))
                    .get();

            try {
                handleResponseStatus(documentType, null, response);
                return response.readEntity(m_documentListMapType);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getErrorLogger().warn("Failed to get documents for encoders", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * get schedule actions for an encoder domain
     */
    public List<String> getEncoderScheduleActionDocsForDomain(final String jwtCookie, final String domain) {
        try {
            final UriBuilder uriBuilder = UriBuilder.fromPath(m_serverPath).path("/document/{document_type}/domain/{domain}");
            // The path variables are filled with the schedule action type and then the domain.
            final URI getDocs = uriBuilder.build(CONFIG_DB_DOCUMENT_TYPE_ENCODER_SCHEDULE_ACTION, domain);
            final Response response = m_client.target(getDocs)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .cookie(jwtCookie(jwtCookie))
                    .get();

            try {
                handleResponseStatus(CONFIG_DB_DOCUMENT_TYPE_ENCODER_SCHEDULE_ACTION, null, response);
                return response.readEntity(new GenericType<List<String>>() {
                });
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getErrorLogger().warn("Failed to get encoder schedule action docs for " + domain);
            throw new RuntimeException(e);
        }
    }
}
