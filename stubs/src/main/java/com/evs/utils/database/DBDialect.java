// Stand-in for the maker's database library (com.evs.utils.database), which cannot be had:
// tells the database from a JDBC driver name.
package com.evs.utils.database;

import java.util.Locale;

public enum DBDialect {
    DERBY, POSTGRES;

    public static DBDialect parse(String driverName) {
        String name = driverName.toLowerCase(Locale.ROOT);
        if (name.contains("derby")) {
            return DERBY;
        }
        if (name.contains("postgres")) {
            return POSTGRES;
        }
        throw new IllegalArgumentException("Unsupported database driver: " + driverName);
    }
}
