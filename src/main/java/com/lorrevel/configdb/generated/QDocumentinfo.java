/*
 * Querydsl mapping of CONFIG.DOCUMENTINFO, one row per document id and type carrying a state
 * string plus created and modified values with their authors. Its key matches CURRENTVERSION's.
 * Every constructor calls addMetadata, so each instance knows the column names, positions, JDBC
 * types, sizes and which columns reject null.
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
 * QDocumentinfo is a Querydsl query type for QDocumentinfo
 */
public class QDocumentinfo extends RelationalPathBase<QDocumentinfo> {

    private static final long serialVersionUID = -2000004556L;

    /**
     * Default instance named DOCUMENTINFO.
     */
    public static final QDocumentinfo documentinfo = new QDocumentinfo("DOCUMENTINFO");

    public final StringPath createdBy = createString("createdBy");

    public final NumberPath<Long> createdOn = createNumber("createdOn", Long.class);

    public final StringPath documentId = createString("documentId");

    public final StringPath modifiedBy = createString("modifiedBy");

    public final NumberPath<Long> modifiedOn = createNumber("modifiedOn", Long.class);

    public final StringPath state = createString("state");

    public final StringPath type = createString("type");

    /**
     * Composite key of id and type, so this table holds at most one row per pair.
     */
    public final PrimaryKey<QDocumentinfo> docinfoPk = createPrimaryKey(documentId, type);

    public QDocumentinfo(String variable) {
        super(QDocumentinfo.class, PathMetadataFactory.forVariable(variable), "CONFIG", "DOCUMENTINFO");
        addMetadata();
    }

    /**
     * Same mapping on a caller-chosen schema and table.
     */
    public QDocumentinfo(String variable, String schema, String table) {
        super(QDocumentinfo.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Copies another path's type and metadata; the schema and table stay the defaults.
     */
    public QDocumentinfo(Path<? extends QDocumentinfo> path) {
        super(path.getType(), path.getMetadata(), "CONFIG", "DOCUMENTINFO");
        addMetadata();
    }

    public QDocumentinfo(PathMetadata metadata) {
        super(QDocumentinfo.class, metadata, "CONFIG", "DOCUMENTINFO");
        addMetadata();
    }

    public void addMetadata() {
        // The table's column order is DOCUMENTID, TYPE, STATE, CREATEDON, CREATEDBY, MODIFIEDON,
        // MODIFIEDBY, which differs from the alphabetical field order.
        addMetadata(createdBy, ColumnMetadata.named("CREATEDBY").withIndex(5).ofType(Types.VARCHAR).withSize(64));
        addMetadata(createdOn, ColumnMetadata.named("CREATEDON").withIndex(4).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(documentId, ColumnMetadata.named("DOCUMENTID").withIndex(1).ofType(Types.VARCHAR).withSize(128).notNull());
        addMetadata(modifiedBy, ColumnMetadata.named("MODIFIEDBY").withIndex(7).ofType(Types.VARCHAR).withSize(64));
        // Both ...ON columns are non-null BIGINTs, while both ...BY author columns allow null.
        addMetadata(modifiedOn, ColumnMetadata.named("MODIFIEDON").withIndex(6).ofType(Types.BIGINT).withSize(19).notNull());
        // STATE must be present and fits in 32 characters.
        addMetadata(state, ColumnMetadata.named("STATE").withIndex(3).ofType(Types.VARCHAR).withSize(32).notNull());
        addMetadata(type, ColumnMetadata.named("TYPE").withIndex(2).ofType(Types.VARCHAR).withSize(32).notNull());
    }

}
