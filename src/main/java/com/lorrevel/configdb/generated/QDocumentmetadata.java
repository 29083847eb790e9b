/*
 * Querydsl mapping of CONFIG.DOCUMENTMETADATA: key and value strings attached to a document id and
 * type, with each row carrying an integer position. Every constructor calls addMetadata to set
 * column names, positions, JDBC types, sizes and nullability.
 */
package com.lorrevel.configdb.generated;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QDocumentmetadata is a Querydsl query type for QDocumentmetadata
 */
public class QDocumentmetadata extends RelationalPathBase<QDocumentmetadata> {

    private static final long serialVersionUID = -442221131L;

    /**
     * Default instance named DOCUMENTMETADATA.
     */
    public static final QDocumentmetadata documentmetadata = new QDocumentmetadata("DOCUMENTMETADATA");

    public final StringPath documentId = createString("documentId");

    public final StringPath metadatakey = createString("metadatakey");

    public final StringPath metadatavalue = createString("metadatavalue");

    /**
     * This is an Integer path, unlike the Long paths used for BIGINT columns elsewhere, because
     * the column is a 10-digit INTEGER.
     */
    public final NumberPath<Integer> metadatavalueidx = createNumber("metadatavalueidx", Integer.class);

    /**
     * Unlike the other tables, no primary key path is declared here. Querydsl therefore knows no
     * key for this table, and rows are told apart only by the values a caller filters on.
     */
    public final StringPath type = createString("type");

    public QDocumentmetadata(String variable) {
        super(QDocumentmetadata.class, PathMetadataFactory.forVariable(variable), "CONFIG", "DOCUMENTMETADATA");
        addMetadata();
    }

    /**
     * Same columns on a caller-chosen schema and table.
     */
    public QDocumentmetadata(String variable, String schema, String table) {
        super(QDocumentmetadata.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Copies another path's type and metadata and keeps the default table.
     */
    public QDocumentmetadata(Path<? extends QDocumentmetadata> path) {
        super(path.getType(), path.getMetadata(), "CONFIG", "DOCUMENTMETADATA");
        addMetadata();
    }

    public QDocumentmetadata(PathMetadata metadata) {
        super(QDocumentmetadata.class, metadata, "CONFIG", "DOCUMENTMETADATA");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(documentId, ColumnMetadata.named("DOCUMENTID").withIndex(1).ofType(Types.VARCHAR).withSize(128).notNull());
        addMetadata(metadatakey, ColumnMetadata.named("METADATAKEY").withIndex(3).ofType(Types.VARCHAR).withSize(128).notNull());
        // METADATAVALUE is the only column allowed to be null, and it is limited to 512
        // characters.
        addMetadata(metadatavalue, ColumnMetadata.named("METADATAVALUE").withIndex(4).ofType(Types.VARCHAR).withSize(512));
        addMetadata(metadatavalueidx, ColumnMetadata.named("METADATAVALUEIDX").withIndex(5).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(type, ColumnMetadata.named("TYPE").withIndex(2).ofType(Types.VARCHAR).withSize(32).notNull());
    }

}
