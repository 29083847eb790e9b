package com.lorrevel.cams.db.entity;

public class EntityConstants {

    private EntityConstants(){}

    /**
     * Column length for large text columns.
     */
    public static final int LOB_DEFAULT_SIZE = 2_000_000;
}
