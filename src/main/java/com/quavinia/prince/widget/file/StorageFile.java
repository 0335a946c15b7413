/*
 * Wraps a java.io.File and places it within the app's storage roots. getRoot takes the first root
 * from StoragePaths.getStorageRoots whose path is a prefix of this file's path. getParentFolder,
 * getRelativePath, getFullPath and getDocumentFile all derive from that root. getDocumentFile
 * turns the parent's relative path into a Storage Access Framework DocumentFile for roots without
 * direct access.
 */
package com.quavinia.prince.widget.file;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;

import com.quavinia.prince.MainApplication;
import com.quavinia.prince.widget.StoragePaths;

import java.io.File;

public abstract class StorageFile {
    /**
     * root and parentFolder are set lazily on first lookup and not recomputed afterwards.
     */
    private StorageRoot root;
    private Folder parentFolder;
    protected File file;

    StorageFile(Uri uri) {
        this(uri.getPath());
    }

    StorageFile(String path) {
        this(new File(path));
    }

    StorageFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    public Uri toUri() {
        return Uri.fromFile(file);
    }

    public Uri getContentUri() {
        Context context = MainApplication.getInstance();
        return FileProvider.getUriForFile(context, "com.quavinia.prince.fileProvider", file);
    }

    public Uri getRelativePath() {
        StorageRoot root = getRoot();
        if (root == null) return toUri();

        // The root's path is removed once from the front: root /storage/X and file
        // /storage/X/Pictures/a.jpg give /Pictures/a.jpg.
        return Uri.parse(toUri().getPath().replaceFirst(root.toUri().getPath(), ""));
    }

    /**
     * Returns null for the root itself; a direct child of the root gets the root as its parent.
     */
    public Folder getParentFolder() {
        if (parentFolder == null) {
            Folder root = getRoot();
            if (root != null && !equals(root)) {
                File parent = file.getParentFile();
                if (parent != null) {
                    String rootStringPath = root.toUri().getPath();
                    // A parent at the root's path reuses the StorageRoot instance, so its getName
                    // returns the display name.
                    if (parent.getAbsolutePath().equals(rootStringPath)) {
                        parentFolder = root;
                    } else {
                        parentFolder = new Folder(parent);
                    }
                }
            }
        }
        return parentFolder;
    }

    public StorageRoot getRoot() {
        if (root == null) {
            for (StorageRoot r : StoragePaths.getStorageRoots()) {
                // With a plain prefix test, list order decides between roots whose paths nest.
                if (toUri().getPath().startsWith(r.toUri().getPath())) {
                    root = r;
                    break;
                }
            }
        }
        return root;
    }

    protected DocumentFile getDocumentFile() {
        StorageRoot root = getRoot();
        if (root == null) return null;

        Uri treeUri = root.getTreeUri();
        // Uri.EMPTY marks a root that has no stored tree permission.
        if (Uri.EMPTY.equals(treeUri)) return null;

        Folder parent = getParentFolder();
        if (parent == null) return null;

        Context context = MainApplication.getInstance();
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
        if (documentFile == null) return null;

        for (String segment : parent.getRelativePath().getPathSegments()) {
            // Each segment of the parent's relative path is found or created in turn; /Pictures/x
            // walks Pictures then x, while a parent that is the root has no segments and leaves
            // the tree document.
            if (documentFile.findFile(segment) == null && documentFile.createDirectory(segment) == null) return null;
            documentFile = documentFile.findFile(segment);
        }
        return documentFile;
    }

    public String getFullPath() {
        Folder root = getRoot();
        if (root == null)
            return toUri().getPath();
        else
            return root.getName() + getRelativePath().getPath();
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof StorageFile)) return false;
        return file.equals(((StorageFile) obj).file);
    }

    public int compareByName(StorageFile file) {
        return toUri().getLastPathSegment().toLowerCase().compareTo(
                file.toUri().getLastPathSegment().toLowerCase());
    }
}
