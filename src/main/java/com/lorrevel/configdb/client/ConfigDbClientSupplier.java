/*
 * Hands out a ConfigDbClient typed to the class it is given.
 */
package com.lorrevel.configdb.client;

public interface ConfigDbClientSupplier {
    public <T> ConfigDbClient<T> get(Class<T> cls);
}
