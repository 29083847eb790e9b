// Stand-in for the maker's object store exception (com.evs.utils.data.objectstore), which cannot
// be had: an object could not be read.
package com.evs.utils.data.objectstore;

public class ObjectStoreException extends Exception {
    public ObjectStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
