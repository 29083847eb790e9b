package com.lorrevel.cams.db.entity;

public class EntityConstants {

    private EntityConstants(){}

    /**
     * Column length for large text columns in RuleConfig and RuleConfigChangeSet.
     */
    public static final int LOB_DEFAULT_SIZE = 2_000_000;
}
