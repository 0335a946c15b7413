/*
 * Adds file-level operations for images on top of StorageFile's root and path lookup. copyTo
 * creates the destination folder and, if asked, removes an existing target. It then writes with
 * Guava's Files.copy when the root allows direct access, and otherwise through a new DocumentFile
 * and a ContentResolver stream. It returns null instead of throwing. moveTo and delete use the
 * same root checks.
 */
package com.quavinia.prince.widget.file;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.quavinia.prince.Logger;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.widget.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Description: a representation of an image file in the storage system
 * Reading and writing of files are done here
 */
public class ImageFile extends StorageFile {

    public ImageFile(Uri uri) {
        super(uri);
    }

    public ImageFile(String path) {
        super(path);
    }

    public ImageFile(File file) {
        super(file);
    }

    public ImageFile(Folder parent, String imageName) {
        this(new File(parent.file, imageName));
    }

    /**
     * Copy file to a destination file
     * @param dest destination file
     * @param overwrite true if dest shall be replaced
     * @return the destination file, or null if copy was not successful
     */
    public ImageFile copyTo(ImageFile dest, boolean overwrite) {
        if (!exists()) {
            return null;
        }

        StorageRoot destRoot = dest.getRoot();
        if (destRoot == null) {
            return null;
        }
        if (!dest.getParentFolder().createFolder()) {
            return null;
        }

        // With overwrite set, an existing target must be deleted first or the call fails; the copy
        // then goes to whatever file StoragePaths.uniqueFile returns for dest.
        if (overwrite && dest.exists() && !dest.delete()) {
            return null;
        }

        ImageFile actualDest = StoragePaths.uniqueFile(dest);
        try {
            if (destRoot.isDirectAccess()) {
                Files.copy(new File(toUri().getPath()), new File(actualDest.toUri().getPath()));
                return actualDest;
            } else {
                DocumentFile documentFile = actualDest.getDocumentFile();
                if (documentFile != null) {
                    // The document is created in the destination's parent directory document under
                    // the destination's name; null means the provider refused.
                    DocumentFile destDocument = documentFile.createFile("image/*", actualDest.getName());
                    if (destDocument != null) {
                        Context context = MainApplication.getInstance();
                        // The descriptor and both streams are closed in reverse order when the
                        // block ends, including on the return.
                        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(destDocument.getUri(), "w");
                             FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                             InputStream inputStream = new FileInputStream(toUri().getPath())) {
                            byte[] buffer = new byte[1024];
                            int count = 0;
                            // read returns -1 at end of stream, ending the loop; each chunk of up
                            // to 1024 bytes is written with its actual count.
                            while ((count = inputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, count);
                            }
                            return actualDest;
                        }
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            // Any Throwable, including runtime errors from the providers, is logged under one tag
            // and becomes a null result.
            Logger.reportException("PrinceLogCommon", e);
            return null;
        }
    }

    /**
     * @param overwrite see copyTo
     * @return see copyTo
     */
    public ImageFile moveTo(ImageFile dest, boolean overwrite) {
        if (!exists()) return null;

        ImageFile result = copyTo(dest, overwrite);
        // The source is deleted only after the copy succeeded; the copy is returned whatever the
        // delete's outcome.
        if (result != null)
            delete();
        return result;
    }

    /**
     * Delete the file
     * @return true if not exists or deleted (various, as described in File.delete()).
     */
    public boolean delete() {
        if (!exists()) return true;

        StorageRoot root = getRoot();
        if (root == null) return false;

        if (root.isDirectAccess()) {
            return file.delete();
        } else {
            DocumentFile documentFile = getDocumentFile();
            if (documentFile != null) {
                // getDocumentFile returns the parent's directory document, so the file itself is
                // looked up there by name.
                return documentFile.findFile(getName()).delete();
            } else {
                return false;
            }
        }
    }

    public String getDecodedPath() {
        return Uri.decode(toUri().toString());
    }

    public long getSize() {
        return file.length();
    }

    public String getMimeType() {
        String extension = Files.getFileExtension(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown or missing extension gives an empty string instead of null.
        return mimeType == null ? "" : mimeType;
    }

    public String getDisplayName(boolean prefixHidden) {
        if (prefixHidden && isHidden()) {
            // A hidden ".a.jpg" with prefixHidden true yields "PS.a.jpg".
            return "PS" + getName();
        } else {
            return getName();
        }
    }
}
