/*
 * Names the three kinds of change a document commit can record.
 */
package com.lorrevel.configdb.model;

public enum CommitType {
    CREATE,
    UPDATE,
    DELETE;

}
