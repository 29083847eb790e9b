package com.lorrevel.configdb.model;

import java.util.UUID;

/**
 * Utility class used for generating UUIDs for version control purposes.
 */
public class UUIDGenerator {
    /**
     * Returns a fresh random UUID string on every call.
     */
    public String generateVersion() {
        return UUID.randomUUID().toString();
    }
}
