// Stand-in for the maker's database library (com.evs.utils.database), which cannot be had:
// QueryDSL templates for a dialect, printing the schema so CONFIG. is written.
package com.evs.utils.database;

import com.querydsl.sql.DerbyTemplates;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLTemplates;

public final class SQLTemplatesFactory {
    private SQLTemplatesFactory() {
    }

    public static SQLTemplates getSqlTemplates(DBDialect dialect) {
        switch (dialect) {
            case DERBY:
                return DerbyTemplates.builder().printSchema().build();
            case POSTGRES:
                return PostgreSQLTemplates.builder().printSchema().build();
            default:
                throw new IllegalArgumentException("Unsupported dialect: " + dialect);
        }
    }
}
