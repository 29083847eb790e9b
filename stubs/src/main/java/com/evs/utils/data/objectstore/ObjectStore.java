// Stand-in for the maker's object store (com.evs.utils.data.objectstore), which cannot be had: it
// reads an object's bytes by its reference from one folder.
package com.evs.utils.data.objectstore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public class ObjectStore {
    private final Path folder;

    public ObjectStore(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    /** The object named by the reference; references outside the folder are not found. */
    public ObjectStoreResult getObject(String ref) throws ObjectStoreException {
        try {
            Path file = ref == null ? folder : folder.resolve(ref).normalize();
            if (file.equals(folder) || !file.startsWith(folder)) {
                throw new ObjectStoreException("No object " + ref, null);
            }
            return new ObjectStoreResult(Files.newInputStream(file));
        } catch (IOException | InvalidPathException e) {
            throw new ObjectStoreException("No object " + ref, e);
        }
    }
}
