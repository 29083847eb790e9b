/*
 * Locations of the Liquibase changelog; MASTER_PATH joins the folder and the master file with the
 * platform's path separator.
 */
package com.lorrevel.configdb;

import java.io.File;

public class LiquibaseConstants {
    public static final String CHANGE_LOG_DIR = "configdb_changelog";
    public static final String MASTER_FILE = "configdb.changelog-master.xml";
    public static final String MASTER_PATH = CHANGE_LOG_DIR + File.separator + MASTER_FILE;
}
