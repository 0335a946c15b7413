/*
 * Adds directory operations to StorageFile. A folder is created either through java.io.File or
 * through the Storage Access Framework tree of its root, depending on the root. Listing and the
 * access check use the underlying File.
 */
package com.quavinia.prince.widget.file;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;

/**
 * Description: a representation of a folder in the storage system
 * Creating and check access of folders are done here
 */
public class Folder extends StorageFile {

    public Folder(String path) {
        super(path);
    }

    public Folder(File file) {
        super(file);
    }

    public Folder(StorageRoot parent, String name) {
        this(new File(parent.file, name));
    }

    public Folder(Folder parent, String name) {
        this(new File(parent.file, name));
    }

    public boolean createFolder() {
        // An existing folder counts as success; a path under no known root fails.
        if (exists()) return true;

        StorageRoot root = getRoot();
        if (root == null) return false;

        if (root.isDirectAccess()) {
            return file.mkdirs();
        } else {
            DocumentFile documentFile = getDocumentFile();
            if (documentFile != null) {
                // getDocumentFile yields the parent's directory document and creates missing
                // ancestors on the way, so only the last segment is created here.
                return documentFile.createDirectory(getName()) != null;
            } else {
                return false;
            }
        }
    }

    public boolean canReadWrite() {
        return file.canRead() && file.canWrite();
    }

    public File[] listFiles(FileFilter filter) {
        return file.listFiles(filter);
    }
}
