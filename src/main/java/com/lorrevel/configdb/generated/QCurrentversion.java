/*
 * Querydsl mapping of CONFIG.CURRENTVERSION, one row per document id and type holding a version
 * string. Every constructor finishes with addMetadata, so any instance carries the column names,
 * positions, types and sizes that Querydsl uses when writing SQL.
 */
package com.lorrevel.configdb.generated;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QCurrentversion is a Querydsl query type for QCurrentversion
 */
public class QCurrentversion extends RelationalPathBase<QCurrentversion> {

    private static final long serialVersionUID = 1344688234L;

    /**
     * Shared default instance; queries use its fields as column paths.
     */
    public static final QCurrentversion currentversion = new QCurrentversion("CURRENTVERSION");

    public final StringPath documentId = createString("documentId");

    public final StringPath type = createString("type");

    public final StringPath version = createString("version");

    /**
     * Composite key: a document id may recur only with a different type.
     */
    public final PrimaryKey<QCurrentversion> cvPk = createPrimaryKey(documentId, type);

    public QCurrentversion(String variable) {
        super(QCurrentversion.class, PathMetadataFactory.forVariable(variable), "CONFIG", "CURRENTVERSION");
        addMetadata();
    }

    /**
     * Lets callers point the same columns at another schema or table.
     */
    public QCurrentversion(String variable, String schema, String table) {
        super(QCurrentversion.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Takes the type and path from another path but keeps the default schema and table.
     */
    public QCurrentversion(Path<? extends QCurrentversion> path) {
        super(path.getType(), path.getMetadata(), "CONFIG", "CURRENTVERSION");
        addMetadata();
    }

    public QCurrentversion(PathMetadata metadata) {
        super(QCurrentversion.class, metadata, "CONFIG", "CURRENTVERSION");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(documentId, ColumnMetadata.named("DOCUMENTID").withIndex(1).ofType(Types.VARCHAR).withSize(128).notNull());
        // Positions follow the table's column order, not the field order: TYPE is column 3, after
        // VERSION at 2.
        addMetadata(type, ColumnMetadata.named("TYPE").withIndex(3).ofType(Types.VARCHAR).withSize(32).notNull());
        addMetadata(version, ColumnMetadata.named("VERSION").withIndex(2).ofType(Types.VARCHAR).withSize(128).notNull());
    }

}
