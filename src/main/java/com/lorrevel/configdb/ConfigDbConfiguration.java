/*
 * Holds five connection settings fixed at construction. There are getters only, so a different
 * database needs a new instance. The constructor sets no defaults and checks nothing, so a null
 * passes straight through to the reader.
 */
package com.lorrevel.configdb;

/**
 * The database settings that ConfigDbModule reads.
 */
public class ConfigDbConfiguration {
    private final String databaseDriverClass;
    private final String databaseUrl;
    private final String databaseUsername;
    private final String databasePassword;
    private final String databaseName;

    /**
     * All five parameters are Strings, so swapping two still compiles; keep the order driver, url,
     * username, password, name.
     */
    public ConfigDbConfiguration(String databaseDriverClass, String databaseUrl, String databaseUsername,
                                 String databasePassword, String databaseName) {
        this.databaseDriverClass = databaseDriverClass;
        this.databaseUrl = databaseUrl;
        this.databaseUsername = databaseUsername;
        this.databasePassword = databasePassword;
        this.databaseName = databaseName;
    }

    public String getDatabaseDriverClass() {
        return databaseDriverClass;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getDatabaseUsername() {
        return databaseUsername;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
