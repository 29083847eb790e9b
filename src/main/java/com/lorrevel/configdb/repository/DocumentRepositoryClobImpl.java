/*
 * Stores JSON documents in four SQL tables through Querydsl, all on one shared JDBC connection.
 * The document table holds each version's content, the info table holds state and audit fields,
 * the current-version table points at the live version, and the metadata table holds key, value
 * and index rows. Writes such as saveDocument and putAll run inside doTransaction, which turns off
 * auto-commit, then commits or rolls back. Most reads join the document, current-version and info
 * tables and left join the metadata, so one document arrives as one row per metadata value, and
 * tupleToDoc folds those rows back together. deleteDocument only sets the info state to
 * NOT_ACTIVE, and the ACTIVE filter in docToInfo hides such documents from most reads.
 */
package com.lorrevel.configdb.repository;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.lorrevel.configdb.generated.QCurrentversion;
import com.lorrevel.configdb.generated.QDocument;
import com.lorrevel.configdb.generated.QDocumentinfo;
import com.lorrevel.configdb.generated.QDocumentmetadata;
import com.lorrevel.configdb.model.Document;
import com.lorrevel.configdb.model.DocumentConflictException;
import com.lorrevel.configdb.model.DocumentException;
import com.lorrevel.configdb.model.DocumentInfo;
import com.lorrevel.configdb.model.DocumentNotFoundException;
import com.lorrevel.configdb.model.DocumentSet;
import com.lorrevel.configdb.model.UUIDGenerator;
import com.evs.utils.database.DBDialect;
import com.evs.utils.database.SQLTemplatesFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentRepositoryClobImpl implements DocumentRepository {

    private final SQLQueryFactory queryFactory;
    /**
     * Supplies the version string for each new version written by createNewDoc and
     * insertNewDocVersion.
     */
    private final UUIDGenerator m_versionGenerator = new UUIDGenerator();
    /**
     * The single connection that every query runs on. doTransaction and getInTransaction switch
     * its auto-commit, so all calls on one instance share its transaction state.
     */
    private final Connection m_connection;
    private final MetricRegistry metricRegistry;

    @Inject
    public DocumentRepositoryClobImpl(Connection connection, MetricRegistry metricRegistry) {
        try {
            this.m_connection = connection;
            // Set once for the connection's whole lifetime, so every transaction here sees only
            // rows that other transactions have committed.
            m_connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            this.metricRegistry = metricRegistry;
            // The SQL templates are chosen from the JDBC driver name, so the SQL that Querydsl
            // renders fits the database this connection points at.
            final Configuration configuration = new Configuration(SQLTemplatesFactory.getSqlTemplates(DBDialect.parse(connection.getMetaData().getDriverName())));
            // The supplier hands back the same connection every time, so each query joins whatever
            // transaction is open on it.
            queryFactory = new SQLQueryFactory(configuration, () -> m_connection);
        } catch (Exception e) {
            // Any setup failure, including an SQLException from reading the metadata, becomes
            // unchecked, so the injector's get fails with it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void doTransaction(Runnable r) {
        try {
            if(!m_connection.getAutoCommit()){
                r.run();
                return;
            }

            // The timer covers the whole transaction including the commit. The rate meter is
            // marked only after the commit succeeds.
            try (Timer.Context ignored = metricRegistry.timer("configdb_query_execution_time").time()) {
                m_connection.setAutoCommit(false);
                r.run();
                m_connection.commit();
                metricRegistry.meter("configdb_query_rate").mark();
            } catch (SQLException e) {
                metricRegistry.meter("configdb_query_error_rate").mark();
                e.printStackTrace();
                try {
                    // If the rollback itself fails, its exception is the one thrown, and the
                    // original error is lost.
                    m_connection.rollback();
                    throw new RuntimeException(e);
                } catch (SQLException e1) {
                    throw new RuntimeException(e1);
                }
            } catch (RuntimeException e) {
                // This branch is reached by a DocumentConflictException from saveDocument, which
                // must be unchecked to be thrown out of a Runnable. If the rollback fails here,
                // its SQLException reaches the outer catch and is wrapped instead.
                m_connection.rollback();
                throw e;
            } finally {
                try {
                    // Restoring auto-commit makes the next doTransaction call start a transaction
                    // of its own again.
                    m_connection.setAutoCommit(true);
                } catch (SQLException e) {
                    // restoring auto-commit is best effort
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> T getInTransaction(Supplier<T> s){
        try {
            if(!m_connection.getAutoCommit()){
                return s.get();
            }
            try (Timer.Context ignored = metricRegistry.timer("configdb_query_execution_time").time()) {
                m_connection.setAutoCommit(false);
                final T result = s.get();
                m_connection.commit();
                metricRegistry.meter("configdb_query_rate").mark();
                return result;
            } catch (SQLException e) {
                metricRegistry.meter("configdb_query_error_rate").mark();
                try {
                    m_connection.rollback();
                    throw new RuntimeException(e);
                } catch (SQLException e1) {
                    throw new RuntimeException(e1);
                }
            } catch (RuntimeException e) {
                m_connection.rollback();
                throw e;
            } finally {
                try {
                    m_connection.setAutoCommit(true);
                } catch (SQLException e) {
                    // restoring auto-commit is best effort
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveDocument(LoginNameProvider loginNameProvider, Document<JSONObject> document) throws DocumentConflictException {
        doTransaction(() -> {
            try{
                Document foundDoc = findById(document.getDocumentInfo());
                if(foundDoc!=null){
                    // check the version
                    if(!StringUtils.equalsIgnoreCase(foundDoc.getVersion(),document.getVersion())){
                        throw new DocumentConflictException(foundDoc.getDocumentInfo().getType(),foundDoc.getDocumentInfo().getDocumentId());
                    }
                    // insertNewDocVersion writes a freshly generated version into the passed
                    // document, so afterwards the caller sees the version that was stored.
                    insertNewDocVersion(loginNameProvider,document);
                }
            }catch(DocumentNotFoundException ee){
                createNewDoc(loginNameProvider,document);
            }

        });
    }

    @Override
    public void updateMetaData(DocumentInfo docId, JSONObject metadata) throws DocumentNotFoundException{
        QDocumentmetadata dm = QDocumentmetadata.documentmetadata;
        try {
            queryFactory.delete(dm)
                    .where(dm.documentId.eq(docId.getDocumentId()).and(dm.type.eq(docId.getType())))
                    .execute();

            Multimap<String, String> metadataMap = getMetadataAsMap(metadata);
            for(String metadataKey: metadataMap.keySet()) {
                // The index starts again at 0 for each key, which keeps the order of a key's
                // values.
                int idx = 0;
                for(String metadataValue: metadataMap.get(metadataKey)){
                    queryFactory.insert(dm)
                            .set(dm.documentId, docId.getDocumentId())
                            .set(dm.type, docId.getType())
                            .set(dm.metadatakey, metadataKey)
                            .set(dm.metadatavalue, metadataValue)
                            .set(dm.metadatavalueidx, idx++)
                            .execute();
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Import path used by putAll. It keeps the supplied versions, authors and timestamps instead
     * of generating new ones. The info row is written only when findById cannot find the
     * document: a NOT_ACTIVE document's row is updated, any other is inserted.
     */
    private void insertDocumentSet(DocumentSet<JSONObject> documentSet) throws JSONException {
        QDocumentinfo di = QDocumentinfo.documentinfo;
        try {
            findById(documentSet.info);
        } catch (DocumentNotFoundException ignored) {
            // populate copies the set's info fields, including state and audit values, into the
            // columns of the row as they are.
            if (queryFactory.update(di).where(byTypeAndId(di, documentSet.info)).populate(documentSet.info).execute() == 0) {
                queryFactory.insert(di)
                        .populate(documentSet.info)
                        .execute();
            }
        }

        // Tracks the inserted version with the largest createdOn. Starting at -1 lets a createdOn
        // of 0 still win, since 0 > -1.
        String newestVersion = null;
        long newestTime = -1L;
        JSONObject newestMetadata = null;
        QDocument d = QDocument.document;
        // A version that is already stored, or whose insert throws, is skipped and cannot become
        // the newest. Stored versions are passed over before the insert, since PostgreSQL aborts
        // the whole transaction on a failed one. Because the comparison is strict, the first
        // version seen wins a tie on createdOn.
        for (String version: documentSet.documents.keySet()) {
            if (queryFactory.selectOne().from(d).where(d.documentId.eq(documentSet.info.getDocumentId()), d.type.eq(documentSet.info.getType()), d.version.eq(version)).fetchFirst() != null) {
                continue;
            }
            try {
                DocumentSet.Entry<JSONObject> document = documentSet.documents.get(version);
                queryFactory.insert(d)
                        .set(d.documentId, documentSet.info.getDocumentId())
                        .set(d.type, documentSet.info.getType())
                        .set(d.version, version)
                        .set(d.documentcontent, document.content.toString())
                        .set(d.createdBy, document.createdBy)
                        .set(d.createdOn, document.createdOn)
                        .execute();

                if(document.createdOn>newestTime){
                    newestMetadata=document.metadata;
                    newestTime = document.createdOn;
                    newestVersion = version;
                }

            } catch (RuntimeException ignored1) {

            }
        }

        // Metadata comes from the newest inserted version only and replaces what the document had.
        // When no version was inserted, the stored metadata stays as it was.
        if(newestMetadata!=null){
            updateMetaData(documentSet.info,newestMetadata);
        }

        if(!StringUtils.isEmpty(newestVersion)){
            // Unlike insertNewDocVersion, this inserts the current-version row without first
            // trying an update.
            QCurrentversion cv = QCurrentversion.currentversion;
            queryFactory.insert(cv)
                    .set(cv.documentId, documentSet.info.getDocumentId())
                    .set(cv.type, documentSet.info.getType())
                    .set(cv.version, newestVersion)
                    .execute();
        }

    }

    /**
     * Stamps the created and modified fields with the login name and the current time, marks the
     * info ACTIVE and writes the info row. It then hands over to insertNewDocVersion for the
     * content, metadata and current version.
     */
    private void createNewDoc(LoginNameProvider loginNameProvider, Document<JSONObject> document) {
        document.setVersion(m_versionGenerator.generateVersion());
        DocumentInfo info = document.getDocumentInfo();
        info.setCreatedBy(loginNameProvider.getLoginName());
        info.setCreatedOn(System.currentTimeMillis());
        info.setModifiedBy(info.getCreatedBy());
        info.setModifiedOn(info.getCreatedOn());
        info.setState("ACTIVE");

        QDocumentinfo di = QDocumentinfo.documentinfo;
        // An update that changes no rows means no info row exists, so one is inserted. A row left
        // by a soft delete is overwritten instead and becomes ACTIVE again.
        if (queryFactory.update(di).where(byTypeAndId(di, info)).populate(info).execute() == 0) {
            queryFactory.insert(di)
                    .populate(info)
                    .execute();
        }

        insertNewDocVersion(loginNameProvider, document);
    }

    /**
     * Writes one new version row with a generated version, the login name and the current time. It
     * then replaces the document's metadata with the passed document's metadata and points the
     * current-version row at the new version, inserting that row when the update changes none. The
     * info row is not touched, so modifiedBy and modifiedOn keep their earlier values.
     */
    private void insertNewDocVersion(LoginNameProvider loginNameProvider, Document<JSONObject> document) {
        QDocument d = QDocument.document;
        document.setVersion(m_versionGenerator.generateVersion());
        queryFactory.insert(d)
                .set(d.documentId, document.getDocumentInfo().getDocumentId())
                .set(d.type, document.getDocumentInfo().getType())
                .set(d.version, document.getVersion())
                .set(d.documentcontent, document.getDocumentContent().toString())
                .set(d.createdBy, loginNameProvider.getLoginName())
                .set(d.createdOn, System.currentTimeMillis())
                .execute();

        updateMetaData(document.getDocumentInfo(), document.getMetadata());

        QCurrentversion cv = QCurrentversion.currentversion;
        long rows = queryFactory.update(cv)
                .where(cv.documentId.eq(document.getDocumentInfo().getDocumentId())
                        .and(cv.type.eq(document.getDocumentInfo().getType())))
                .set(cv.version, document.getVersion())
                .execute();
        if(rows==0) {
            queryFactory.insert(cv)
                    .set(cv.documentId, document.getDocumentInfo().getDocumentId())
                    .set(cv.type, document.getDocumentInfo().getType())
                    .set(cv.version, document.getVersion())
                    .execute();
        }

    }



    /**
     * Flattens a metadata object into pairs of key and string value. Each array element becomes a
     * separate value in array order, and any other value becomes one value. For example,
     * {"a":[1,"x"],"b":true} gives a→"1", a→"x" and b→"true". ArrayListMultimap keeps every put,
     * so repeated values in an array stay as separate rows.
     */
    private Multimap<String, String> getMetadataAsMap(JSONObject metadata) throws JSONException {
        Multimap<String, String> multimap = ArrayListMultimap.create();
        Iterator<String> nameIt = metadata.keys();
        while (nameIt.hasNext())
        {
            final String metadataKey = nameIt.next();
            final Object metadataValue = metadata.get(metadataKey);

            if (metadataValue instanceof JSONArray) {
                JSONArray arr = (JSONArray) metadata.get(metadataKey);
                for (int i = 0; i < arr.length(); i++) {
                    multimap.put(metadataKey, String.valueOf(arr.get(i)));
                }
            } else if (metadataValue != null) {
                multimap.put(metadataKey, String.valueOf(metadataValue));
            }
        }
        return multimap;
    }

 
    @Override
    public void deleteDocument(LoginNameProvider loginNameProvider, DocumentInfo document) throws DocumentNotFoundException{
        if(document == null) {
            throw new IllegalArgumentException("Argument is required");
        }

        if(StringUtils.isEmpty(document.getDocumentId())) {
            throw new IllegalArgumentException("DocumentId is required");
        }

        if(StringUtils.isEmpty(document.getType())) {
            throw new IllegalArgumentException("DocumentType is required");
        }

        QDocumentinfo di = QDocumentinfo.documentinfo;
        queryFactory.update(di)
                .where(byTypeAndId(di,document))
                .set(di.modifiedBy,loginNameProvider.getLoginName())
                .set(di.modifiedOn,System.currentTimeMillis())
                .set(di.state,"NOT_ACTIVE")
                .execute();
    }

    @Override
    public void removeAll(String documentType){
        QDocumentmetadata dm = QDocumentmetadata.documentmetadata;
        queryFactory.delete(dm)
                .where(dm.type.eq(documentType))
                .execute();

        QDocument d = QDocument.document;
        queryFactory.delete(d)
                .where(d.type.eq(documentType))
                .execute();

        QDocumentinfo di = QDocumentinfo.documentinfo;
        queryFactory.delete(di)
                .where(di.type.eq(documentType))
                .execute();

        QCurrentversion cv = QCurrentversion.currentversion;
        queryFactory.delete(cv)
                .where(cv.type.eq(documentType))
                .execute();

    }

    @Override
    public List<String> getDocsForMetadata(String docType, String metadataKey, String value) {
        QDocumentmetadata dm = QDocumentmetadata.documentmetadata;
        SQLQuery<String> query = queryFactory.select(dm.documentId);
        query.from(dm)
                .where(dm.type.eq(docType).and(dm.metadatakey.eq(metadataKey)).and(dm.metadatavalue.eq(value)));
        return query.fetch();
    }

    @Override
    public Map<String,List<Document<JSONObject>>> getDocsForMetadataKey(String docType,String metadataKey) {
        QDocument d = QDocument.document;
        QDocumentinfo di = QDocumentinfo.documentinfo;
        // Separate aliases are needed because the metadata table is used twice.
        QDocumentmetadata dm1 = new QDocumentmetadata("DM1");
        QDocumentmetadata dm2 = new QDocumentmetadata("DM2");
        QCurrentversion cv = QCurrentversion.currentversion;
        BooleanBuilder conditions = new BooleanBuilder();
        conditions.and(d.type.eq(docType));
        // An exists test on dm1 drops documents without the key and, unlike a join, does not
        // repeat a document's rows once per value of the key.
        conditions.and(queryFactory.select(dm1.documentId).from(dm1).where(docToMetaParams(d, dm1), dm1.metadatakey.eq(metadataKey)).exists());
        // dm2 brings in every metadata row of each document, so the returned documents carry their
        // full metadata and not only metadataKey.
        SQLQuery<Tuple> query = queryFactory.select(Projections.tuple(ArrayUtils.addAll(ArrayUtils.addAll(d.all(), di.all()), dm2.all())));
        query.from(d)
                .innerJoin(cv).on(cv.documentId.eq(d.documentId)
                                      .and(cv.type.eq(d.type))
                                      .and(cv.version.eq(d.version)))
                .join(di).on(docToInfo(d,di))
                .leftJoin(dm2).on(docToMetaParams(d,dm2))
                .where(conditions);

        List<Tuple> fetch = query.fetch();

        if (fetch == null || fetch.isEmpty()) return Collections.emptyMap();

        List<Document<JSONObject>> docList = tupleToDoc(d, di, dm2, fetch);
        Map<String,List<Document<JSONObject>>> docMap = new HashMap<>() ;
        for(Document<JSONObject> doc:docList){
            Object values = doc.getMetadata().get(metadataKey);
            // A single value is wrapped in a one-element array, so single values and arrays go
            // through the same loop.
            for (Object value : values instanceof JSONArray ? (JSONArray) values : new JSONArray().put(values)) {
                String mapKey = String.valueOf(value);
                if (!docMap.containsKey(mapKey)) {
                    docMap.put(mapKey, new ArrayList<>());
                }
                docMap.get(mapKey).add(doc);
            }
        }

        return docMap;
    }


    @Override
    public List<String> getDocsForDomain(String docType,String domain) {
        QDocument d = QDocument.document;
        QCurrentversion cv = QCurrentversion.currentversion;
        QDocumentinfo di = QDocumentinfo.documentinfo;
        SQLQuery<Tuple> query = queryFactory.select(d.documentId, d.documentcontent);
        query.from(d)
                .innerJoin(cv).on(cv.documentId.eq(d.documentId).and(cv.type.eq(d.type)).and(cv.version.eq(d.version)))
                .join(di).on(docToInfo(d, di))
                .where(d.type.eq(docType));
        List<Tuple> queryResult = query.fetch();
        List<String> docs = new ArrayList<>();

        for(Tuple t : queryResult){
            String docId = t.get(0, String.class);
            if(docId!=null){
                String content = t.get(1, String.class);
                if(content!=null){
                    JSONObject contentAsJSON= new JSONObject(content);

                    String rDomain = contentAsJSON.optString("domain");
                    if(rDomain.equals(domain)){
                        docs.add(docId);
                    }
                }
            }
        }

        return docs;
    }

    @Override
    public void hardDeleteDocument(DocumentInfo docInfo) {
        String docId = docInfo.getDocumentId();

        QDocumentmetadata dm = QDocumentmetadata.documentmetadata;
        queryFactory.delete(dm)
                .where(dm.documentId.eq(docId).and(dm.type.eq(docInfo.getType())))
                .execute();

        QDocument d = QDocument.document;
        queryFactory.delete(d)
                .where(d.documentId.eq(docId).and(d.type.eq(docInfo.getType())))
                .execute();

        QDocumentinfo di = QDocumentinfo.documentinfo;
        queryFactory.delete(di)
                .where(di.documentId.eq(docId).and(di.type.eq(docInfo.getType())))
                .execute();

        QCurrentversion cv = QCurrentversion.currentversion;
        queryFactory.delete(cv)
                .where(cv.documentId.eq(docId).and(cv.type.eq(docInfo.getType())))
                .execute();
    }


    @Override
    public Document<JSONObject> findById(DocumentInfo document) throws DocumentNotFoundException {

        if(document == null) {
            throw new IllegalArgumentException("Argument is required");
        }

        if(StringUtils.isEmpty(document.getDocumentId())) {
            throw new IllegalArgumentException("DocumentId is required");
        }

        if(StringUtils.isEmpty(document.getType())) {
            throw new IllegalArgumentException("DocumentType is required");
        }

        QDocument d = QDocument.document;
        QCurrentversion cv = QCurrentversion.currentversion;
        QDocumentinfo di = QDocumentinfo.documentinfo;
        QDocumentmetadata dmp = QDocumentmetadata.documentmetadata;
        SQLQuery<Tuple> query = queryFactory.select(Projections.tuple(ArrayUtils.addAll(ArrayUtils.addAll(d.all(), di.all()), dmp.all())));
        query.from(d)
                .innerJoin(cv).on(cv.documentId.eq(d.documentId)
                        .and(cv.type.eq(d.type))
                        .and(cv.version.eq(d.version)))
                .join(di).on(docToInfo(d,di))
                .leftJoin(dmp).on(docToMetaParams(d,dmp))
                .where(byTypeAndId(d, document));

        List<Tuple> fetch = query.fetch();

        if(fetch == null || fetch.isEmpty())  {
            throw new DocumentNotFoundException(document.getType(), document.getDocumentId());
        }

        List<Document<JSONObject>> docs = tupleToDoc(d, di, dmp, fetch);

        if (docs.size() != 1) {
            throw new DocumentException("Too many results exception.", document.getType(), document.getDocumentId(), 500);
        }

        return docs.get(0);
    }

    @Override
    public Document<JSONObject> findByIdAndState(DocumentInfo document) throws DocumentNotFoundException {

        if(document == null) {
            throw new IllegalArgumentException("Argument is required");
        }

        if(StringUtils.isEmpty(document.getDocumentId())) {
            throw new IllegalArgumentException("DocumentId is required");
        }

        if(StringUtils.isEmpty(document.getType())) {
            throw new IllegalArgumentException("DocumentType is required");
        }

        if(StringUtils.isEmpty(document.getState())) {
            throw new IllegalArgumentException("DocumentState is required");
        }

        QDocument d = QDocument.document;
        QCurrentversion cv = QCurrentversion.currentversion;
        QDocumentinfo di = QDocumentinfo.documentinfo;
        QDocumentmetadata dmp = QDocumentmetadata.documentmetadata;
        SQLQuery<Tuple> query = queryFactory.select(Projections.tuple(ArrayUtils.addAll(ArrayUtils.addAll(d.all(), di.all()), dmp.all())));
        query.from(d)
                .innerJoin(cv).on(cv.documentId.eq(d.documentId)
                        .and(cv.type.eq(d.type))
                        .and(cv.version.eq(d.version)))
                .join(di).on(docToInfo(d,di,document.getState()))
                .leftJoin(dmp).on(docToMetaParams(d,dmp))
                .where(byTypeIdAndState(di, document));

        List<Tuple> fetch = query.fetch();

        if(fetch == null || fetch.isEmpty())  {
            throw new DocumentNotFoundException(document.getType(), document.getDocumentId());
        }

        List<Document<JSONObject>> docs = tupleToDoc(d, di, dmp, fetch);

        if (docs.size() != 1) {
            throw new DocumentException("Too many results exception.", document.getType(), document.getDocumentId(), 500);
        }

        return docs.get(0);
    }


    private Predicate byTypeAndId(QDocument d,DocumentInfo document){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(d.documentId.eq(document.getDocumentId()));
        builder.and(d.type.eq(document.getType()));

        return builder;
    }

    private Predicate byTypeAndId(QDocumentinfo di,DocumentInfo document){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(di.documentId.eq(document.getDocumentId()));
        builder.and(di.type.eq(document.getType()));

        return builder;
    }

    private Predicate byTypeIdAndState(QDocumentinfo di,DocumentInfo document){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(di.documentId.eq(document.getDocumentId()));
        builder.and(di.type.eq(document.getType()));
        builder.and(di.state.eq(document.getState()));

        return builder;
    }

    private Predicate byTypeIncludeDeleted(QDocument d,String documentType){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(d.type.eq(documentType));

        return builder;
    }

    private Predicate byType(QDocument d,QDocumentinfo di,String documentType){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(d.type.eq(documentType));
        builder.and(di.state.eq("ACTIVE"));
        return builder;
    }

    private Predicate infoByType(QDocumentinfo di,String documentType){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(di.type.eq(documentType));

        return builder;
    }

    private Predicate docToInfo(QDocument d, QDocumentinfo di){
        return docToInfo(d, di, false);
    }

    /**
     * Joins a document row to its info row on id and type. Unless includeDeleted is true, only
     * ACTIVE info rows match, and this is how soft-deleted documents drop out of the reads.
     */
    private Predicate docToInfo(QDocument d, QDocumentinfo di, boolean includeDeleted){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(d.documentId.eq(di.documentId));
        builder.and(d.type.eq(di.type));
        if(!includeDeleted){
            builder.and(di.state.eq("ACTIVE"));
        }
        return builder;
    }

    /**
     * The same join, but with the state chosen by the caller; findByIdAndState uses it.
     */
    private Predicate docToInfo(QDocument d, QDocumentinfo di, String state){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(d.documentId.eq(di.documentId));
        builder.and(d.type.eq(di.type));
        builder.and(di.state.eq(state));
        return builder;
    }

    /**
     * Links metadata rows by id and type only, never by version, so metadata belongs to the
     * document as a whole rather than to one version.
     */
    private Predicate docToMetaParams(QDocument d, QDocumentmetadata dmp){
        BooleanBuilder builder = new BooleanBuilder();
        builder.and(d.documentId.eq(dmp.documentId));
        builder.and(d.type.eq(dmp.type));
        return builder;
    }

    @Override
    public List<DocumentInfo> listAllDocumentIds(String documentType) {
        return listMyDocumentIds(documentType,null);
    }

    @Override
    public List<DocumentInfo> listMyDocumentIds(String documentType, String owner) {
        if(StringUtils.isEmpty(documentType)) {
            throw new IllegalArgumentException("DocumentType is required");
        }

        QDocument d = QDocument.document;
        QDocumentinfo di = QDocumentinfo.documentinfo;
        QDocumentmetadata dmp = QDocumentmetadata.documentmetadata;
        SQLQuery<Tuple> query = queryFactory.select(di.all());
        query.from(d).join(di).on(docToInfo(d,di,false));
        query.join(dmp).on(docToMetaParams(d,dmp));
        query.distinct();

        BooleanExpression whereExpression = d.type.eq(documentType);

        if(owner!=null) {
            whereExpression = whereExpression.and(queryFactory.select(dmp.documentId)
                    .where(dmp.metadatakey.eq("principalName").and(dmp.metadatavalue.eq(owner)))
                    .exists());
        }

        query.where(whereExpression);

        List<Tuple> results = query.fetch();
        List<DocumentInfo> documentInfos =new ArrayList<>();
        if(results!=null){
            for(Tuple nextTuple:results) {
                DocumentInfo docId = new DocumentInfo(di, nextTuple);
                documentInfos.add(docId);
            }
        }

        return documentInfos;
    }


    @Override
    public List<JSONObject> listDocumentIdsAndDescriptions(String documentType, java.util.function.Predicate<Document<JSONObject>> docFilter, Set<String> extraMetaData) {
        return listDocumentIdsAndDescriptions(documentType,docFilter,extraMetaData, null);
    }

    @Override
    public List<JSONObject> listDocumentIdsAndDescriptions(String documentType, java.util.function.Predicate<Document<JSONObject>> docFilter) {
        return listDocumentIdsAndDescriptions(documentType,docFilter,null, null);
    }

    @Override
    public List<DocumentSet<JSONObject>> getAll(String documentType) {
        QDocument d = QDocument.document;
        QDocumentinfo di = QDocumentinfo.documentinfo;
        QDocumentmetadata dmp = QDocumentmetadata.documentmetadata;

        SQLQuery<Tuple> query = queryFactory.select(Projections.tuple(ArrayUtils.addAll(ArrayUtils.addAll(d.all(), di.all()), dmp.all())))
                .where(d.type.eq(documentType))
                .from(d)
                .join(di).on(docToInfo(d,di,true))
                .leftJoin(dmp).on(docToMetaParams(d,dmp));

        List<Tuple> fetch = query.fetch();

        if(fetch == null || fetch.isEmpty()) return Collections.emptyList();

        return tupleToDocSet(d, di, dmp, fetch);
    }

    @Override
    public void putAll(String documentType, List<DocumentSet<JSONObject>> documents) {
        doTransaction(()->{
            for (DocumentSet ds : documents) {
                try {
                    insertDocumentSet(ds);
                }
                catch (JSONException je) {
                    throw new RuntimeException(je);
                }
            }
        });
    }


    @Override
    public List<JSONObject> listDocumentIdsAndDescriptions(String documentType, java.util.function.Predicate<Document<JSONObject>> docFilter, Set<String> extraMetaData, BiConsumer<JSONObject, JSONObject> documentExtractor) {
        if(StringUtils.isEmpty(documentType)) {
            throw new IllegalArgumentException("DocumentType is required");
        }

        QDocument d = QDocument.document;
        QCurrentversion cv = QCurrentversion.currentversion;
        QDocumentinfo di = QDocumentinfo.documentinfo;
        QDocumentmetadata dmp = QDocumentmetadata.documentmetadata;
        SQLQuery<Tuple> query = queryFactory.select(Projections.tuple(ArrayUtils.addAll(ArrayUtils.addAll(d.all(), di.all()), dmp.all())));
        query.from(d)
                .innerJoin(cv).on(cv.documentId.eq(d.documentId)
                        .and(cv.type.eq(d.type))
                        .and(cv.version.eq(d.version)))
                .join(di).on(docToInfo(d,di))
                .leftJoin(dmp).on(docToMetaParams(d,dmp))
                .where(d.type.eq(documentType));

        List<Document<JSONObject>> results = tupleToDoc(d, di, dmp, query.fetch());

        List<JSONObject> documentIds;
        if(results!=null){
            documentIds = new ArrayList<>();

            for(Document<JSONObject> nextDocument:results) {
                if(docFilter.test(nextDocument)) {
                    if (nextDocument.getMetadata() != null && nextDocument.getMetadata().length() > 0) {
                        try {
                            Object name = nextDocument.getMetadata().opt("name");
                            Object description = nextDocument.getMetadata().opt("description");
                            Object status = nextDocument.getMetadata().opt("status");

                            JSONObject jo = new JSONObject();
                            jo.put("id", nextDocument.getDocumentInfo().getDocumentId());
                            jo.put("type", nextDocument.getDocumentInfo().getType());
                            jo.put("version", nextDocument.getVersion());
                            jo.put("name", name);
                            jo.put("description", description);
                            jo.put("status", status);
                            if (extraMetaData != null) {
                                for (String extraKey : extraMetaData) {
                                    Object value = nextDocument.getMetadata().opt(extraKey);
                                    if (value != null) {
                                        jo.put(extraKey, value);
                                    }
                                }
                            }

                            if (documentExtractor != null) {
                                documentExtractor.accept(jo, nextDocument.getDocumentContent());
                            }

                            documentIds.add(jo);
                        } catch (JSONException e) {

                        }
                    }
                }
            }
        } else {
            documentIds = Collections.emptyList();
        }

        return documentIds;
    }

     @Override
    public List<Document<JSONObject>> findByMetadata(String documentType, JSONObject metadata){
        if(StringUtils.isEmpty(documentType)) {
            throw new IllegalArgumentException("DocumentType required");
        }

        if(metadata == null || metadata.length() == 0) {
            throw new IllegalArgumentException("Metadata required");
        }

        try {
            // One alias serves all the exists tests, and each subquery is separate, so sharing it
            // does not tie the tests to one row.
            QDocumentmetadata dmp2 = new QDocumentmetadata("dmp2");
            QDocument d = QDocument.document;

            BooleanBuilder conditions = new BooleanBuilder();
            Multimap<String, String> metadataMap = getMetadataAsMap(metadata);
            for (String metadataKey : metadataMap.keySet()) {
                for (String metadataValue : metadataMap.get(metadataKey)) {

                    conditions.and(queryFactory.select(dmp2.documentId).from(dmp2)
                            .where(docToMetaParams(d, dmp2), dmp2.metadatakey.eq(metadataKey).and(dmp2.metadatavalue.eq(metadataValue)))
                            .exists());

                }
            }

            QDocumentinfo di = QDocumentinfo.documentinfo;
            QDocumentmetadata dmp = QDocumentmetadata.documentmetadata;
            QCurrentversion cv = QCurrentversion.currentversion;
            conditions.and(d.type.eq(documentType));
            SQLQuery<Tuple> query = queryFactory.select(Projections.tuple(ArrayUtils.addAll(ArrayUtils.addAll(d.all(), di.all()), dmp.all())));
            query.from(d)
                    .innerJoin(cv).on(cv.documentId.eq(d.documentId)
                            .and(cv.type.eq(d.type))
                            .and(cv.version.eq(d.version)))
                    .join(di).on(docToInfo(d, di))
                    .leftJoin(dmp).on(docToMetaParams(d, dmp))
                    .where(conditions);

            return tupleToDoc(d,di,dmp, query.fetch());
        }catch(JSONException e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public JSONObject getMetaData(DocumentInfo docInfo) {
        try {
            QDocumentmetadata md = QDocumentmetadata.documentmetadata;
            List<Tuple> rows = queryFactory.select(Projections.tuple(md.all())).from(md).where(md.type.eq(docInfo.getType()).and(md.documentId.eq(docInfo.getDocumentId()))).fetch();
            JSONObject result = new JSONObject();
            for (Tuple row : rows) {
                addMetaDataFromTuple(md, result, row);
            }
            return result;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    // Convert rows from the join into a list of document, creating documentMetaData as we go
    private List<Document<JSONObject>> tupleToDoc(QDocument d, QDocumentinfo di, QDocumentmetadata dmp, List<Tuple> tuples) {
        try {
            Map<DocumentInfo, Document<JSONObject>> docIdToDocument = new HashMap<>();
            for (Tuple docTuple : tuples) {
                // Rows are grouped with this DocumentInfo as a HashMap key, so the grouping relies
                // on DocumentInfo's equals and hashCode. Id and type are taken from the document
                // columns.
                DocumentInfo docId = new DocumentInfo(di, docTuple);
                docId.setDocumentId(docTuple.get(d.documentId));
                docId.setType(docTuple.get(d.type));
                // Content, version and creation fields come from the first row of each document
                // only; later rows repeat them and add only metadata. Null content becomes an
                // empty object.
                Document<JSONObject> doc = docIdToDocument.computeIfAbsent(docId, id -> {
                    Document<JSONObject> newDoc = new Document<JSONObject>();
                    newDoc.setDocumentInfo(id);
                    try {
                        String contentStr = docTuple.get(d.documentcontent);
                        JSONObject content = contentStr == null ? new JSONObject() : new JSONObject(contentStr);
                        newDoc.setDocumentContent(content);
                        newDoc.setVersion(docTuple.get(d.version));
                        newDoc.setCreatedBy(docTuple.get(d.createdBy));
                        newDoc.setCreatedOn(docTuple.get(d.createdOn));
                        newDoc.setMetadata(new JSONObject());
                        return newDoc;
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                addMetaDataFromTuple(dmp, doc.getMetadata(), docTuple);
            }
            // The list follows HashMap order, not the order of the query rows.
            return new ArrayList<>(docIdToDocument.values());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Groups the export rows into one DocumentSet per info row and one entry per version within
     * it. The result list keeps the sets in the order they are first seen.
     */
    private List<DocumentSet<JSONObject>> tupleToDocSet(QDocument d, QDocumentinfo di, QDocumentmetadata dmp, List<Tuple> tuples) {
        try {
            Map<DocumentInfo, DocumentSet<JSONObject>> docIdToDocuments = new HashMap<>();
            ArrayList<DocumentSet<JSONObject>> result = new ArrayList<>();
            for (Tuple docTuple : tuples) {
                DocumentInfo docId = new DocumentInfo(di, docTuple);
                DocumentSet<JSONObject> docSet = docIdToDocuments.computeIfAbsent(docId, id -> {
                    DocumentSet<JSONObject> ds = new DocumentSet<>();
                    ds.info = id;
                    result.add(ds);
                    return ds;
                });

                DocumentSet.Entry<JSONObject> doc = docSet.documents.computeIfAbsent(docTuple.get(d.version), version->{
                    DocumentSet.Entry<JSONObject> newDoc= new DocumentSet.Entry<>();
                    try {
                        newDoc.content = new JSONObject(docTuple.get(d.documentcontent));
                        newDoc.createdBy = docTuple.get(d.createdBy);
                        newDoc.createdOn = docTuple.get(d.createdOn);
                        newDoc.metadata= new JSONObject();
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return newDoc;
                });

                // Every row adds its metadata value to the entry of its own version, so each entry
                // collects the document's full metadata.
                addMetaDataFromTuple(dmp, doc.metadata, docTuple);
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds one row's metadata to meta. A row whose key is null or empty, as the left join gives
     * for a document without metadata, adds nothing. The first value of a key is stored as is, and
     * a second value turns it into an array; for example, the rows tags/a and tags/b give
     * {"tags":["a","b"]}.
     */
    private void addMetaDataFromTuple(QDocumentmetadata dmp, JSONObject meta, Tuple docTuple) throws JSONException {
        String mdKey = docTuple.get(dmp.metadatakey);
        if (StringUtils.isNotEmpty(mdKey)) {
            if (meta.opt(mdKey) == null) {
                meta.put(mdKey, docTuple.get(dmp.metadatavalue));
            } else {
                String mdValue = docTuple.get(dmp.metadatavalue);
                JSONArray arr;
                if (!(meta.opt(mdKey) instanceof JSONArray)) {
                    arr = new JSONArray();
                    arr.put(meta.opt(mdKey));
                    meta.put(mdKey, arr);
                } else {
                    arr = meta.getJSONArray(mdKey);
                }
                arr.put(mdValue);
            }
        }
    }

}
