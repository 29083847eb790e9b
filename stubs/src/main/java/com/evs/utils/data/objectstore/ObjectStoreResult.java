// Stand-in for the maker's object store result (com.evs.utils.data.objectstore), which cannot be
// had: the stream of one object's bytes.
package com.evs.utils.data.objectstore;

import java.io.InputStream;

public class ObjectStoreResult {
    private final InputStream data;

    public ObjectStoreResult(InputStream data) {
        this.data = data;
    }

    public InputStream getData() {
        return data;
    }
}
