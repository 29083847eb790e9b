/*
 * Collects the fixed names used to find Liquibase change-log files, plus a connection user name.
 * Each master path joins a directory and a master-file name with the platform's File.separator.
 * For example, cams_changelog plus db.changelog-master.xml gives
 * cams_changelog/db.changelog-master.xml on Unix-like systems, and a backslash between the two
 * parts on Windows.
 */
package com.lorrevel.cams.db;

import java.io.File;

public class LiquibaseConstants {

    public static final String USER = "SA";
    public static final String PASS = "";
    public static final String PG_FLOCK_CHANGE_LOG_DIR = "pgflock_changelog";
    public static final String PG_FLOCK_MASTER_FILE = "db.changelog-master.xml";
    public static final String PG_FLOCK_MASTER_PATH = PG_FLOCK_CHANGE_LOG_DIR + File.separator + PG_FLOCK_MASTER_FILE;

    public static final String CAMS_CHANGE_LOG_DIR = "cams_changelog";
    public static final String CAMS_MASTER_FILE = "db.changelog-master.xml";
    public static final String CAMS_MASTER_PATH = CAMS_CHANGE_LOG_DIR + File.separator + CAMS_MASTER_FILE;
    public static final String CONFIGDB_CHANGE_LOG_DIR = "configdb_changelog";
    /**
     * The config database's master file has its own name, while the other three sets all use
     * db.changelog-master.xml.
     */
    public static final String CONFIGDB_MASTER_FILE = "configdb.changelog-master.xml";
    public static final String CONFIGDB_MASTER_PATH = CONFIGDB_CHANGE_LOG_DIR + File.separator + CONFIGDB_MASTER_FILE;
    public static final String EVAUTH_CHANGE_LOG_DIR = "evauth_changelog";
    public static final String EVAUTH__MASTER_FILE = "db.changelog-master.xml";
    public static final String EVAUTH__MASTER_PATH = EVAUTH_CHANGE_LOG_DIR + File.separator + EVAUTH__MASTER_FILE;
}
