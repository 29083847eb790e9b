/*
 * Querydsl mapping of CONFIG.DOCUMENT, where each row stores one version of a document's content
 * along with its creator and a numeric creation value. As with the other tables, every constructor
 * calls addMetadata to attach column names, positions, JDBC types, sizes and nullability.
 */
package com.lorrevel.configdb.generated;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QDocument is a Querydsl query type for QDocument
 */
public class QDocument extends RelationalPathBase<QDocument> {

    private static final long serialVersionUID = 130852998L;

    /**
     * Default instance named DOCUMENT, for use in queries.
     */
    public static final QDocument document = new QDocument("DOCUMENT");

    public final StringPath createdBy = createString("createdBy");

    public final NumberPath<Long> createdOn = createNumber("createdOn", Long.class);

    public final StringPath documentcontent = createString("documentcontent");

    public final StringPath documentId = createString("documentId");

    public final StringPath type = createString("type");

    public final StringPath version = createString("version");

    /**
     * Version is part of the key, so one document id and type can have many rows. CURRENTVERSION's
     * key, by contrast, is the id and type alone.
     */
    public final PrimaryKey<QDocument> docPk = createPrimaryKey(documentId, type, version);

    public QDocument(String variable) {
        super(QDocument.class, PathMetadataFactory.forVariable(variable), "CONFIG", "DOCUMENT");
        addMetadata();
    }

    /**
     * Same columns under a caller-chosen schema and table.
     */
    public QDocument(String variable, String schema, String table) {
        super(QDocument.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Reuses another path's type and metadata with the default table.
     */
    public QDocument(Path<? extends QDocument> path) {
        super(path.getType(), path.getMetadata(), "CONFIG", "DOCUMENT");
        addMetadata();
    }

    public QDocument(PathMetadata metadata) {
        super(QDocument.class, metadata, "CONFIG", "DOCUMENT");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(createdBy, ColumnMetadata.named("CREATEDBY").withIndex(6).ofType(Types.VARCHAR).withSize(64));
        // CREATEDON is a non-null BIGINT of up to 19 digits, the width of a Java long.
        addMetadata(createdOn, ColumnMetadata.named("CREATEDON").withIndex(5).ofType(Types.BIGINT).withSize(19).notNull());
        // The content is a CLOB declared at size 2000000 and may be null, as may CREATEDBY.
        addMetadata(documentcontent, ColumnMetadata.named("DOCUMENTCONTENT").withIndex(4).ofType(Types.CLOB).withSize(2000000));
        addMetadata(documentId, ColumnMetadata.named("DOCUMENTID").withIndex(1).ofType(Types.VARCHAR).withSize(128).notNull());
        addMetadata(type, ColumnMetadata.named("TYPE").withIndex(3).ofType(Types.VARCHAR).withSize(32).notNull());
        addMetadata(version, ColumnMetadata.named("VERSION").withIndex(2).ofType(Types.VARCHAR).withSize(128).notNull());
    }

}
