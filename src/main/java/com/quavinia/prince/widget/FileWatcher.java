/*
 * Watches one input directory and reports image files to an ImageListener, together with the
 * paired output folder. onEvent drops paths whose extension does not map to an image MIME type,
 * then keeps two path sets as shared state. CREATE records a path and reports it as added once,
 * and MODIFY records it. CLOSE_WRITE reports a change only for paths that are in both sets. DELETE
 * forgets one path and DELETE_SELF forgets all of them. Events are delivered only after
 * startWatching has been called.
 */
package com.quavinia.prince.widget;

import android.os.FileObserver;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.ImageFile;

import java.util.HashSet;

public class FileWatcher extends FileObserver {

    private FolderSettings pair;
    private ImageListener listener;

    private HashSet<String> createdPaths = new HashSet<>();
    private HashSet<String> modifiedPaths = new HashSet<>();

    public FileWatcher(FolderSettings pair, ImageListener listener) {
        super(pair.inputDir.toUri().getPath(), ALL_EVENTS);
        this.pair = pair;
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String pathString) {
        // Masking with ALL_EVENTS strips flag bits such as the directory flag, so the equality
        // checks below compare only the event type.
        int eventType = event & FileObserver.ALL_EVENTS;
        if (TextUtils.isEmpty(pathString)) return;

        String extension = Files.getFileExtension(pathString);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // "a.jpg" maps to image/jpeg and passes; an unknown extension yields null and is dropped.
        if (TextUtils.isEmpty(mimeType) || !mimeType.toLowerCase().contains("image")) return;

        if (eventType == FileObserver.CREATE) {
            if (!createdPaths.contains(pathString)) {
                createdPaths.add(pathString);
                listener.onImageAdded(new ImageFile(pair.inputDir, pathString), pair.outputDir);
            }
        } else if (eventType == FileObserver.MODIFY) {
            if (!modifiedPaths.contains(pathString)) {
                modifiedPaths.add(pathString);
            }
        } else if (eventType == FileObserver.CLOSE_WRITE) {
            // Both sets keep the path afterwards, so every later CLOSE_WRITE on that file reports
            // another change until it is deleted.
            if (createdPaths.contains(pathString) && modifiedPaths.contains(pathString)) {
                // file created, one or more times modified and then written at last
                listener.onImageChanged(new ImageFile(pair.inputDir, pathString), pair.outputDir);
            }
        } else if (eventType == FileObserver.DELETE) {
            createdPaths.remove(pathString);
            modifiedPaths.remove(pathString);
        } else if (eventType == FileObserver.DELETE_SELF) {
            createdPaths.clear();
            modifiedPaths.clear();
        }
    }

    @Override
    public String toString() {
        return pair.inputDir.toUri().getPath() + " --> " + pair.outputDir.toUri().getPath();
    }

    public interface ImageListener {
        void onImageAdded(ImageFile image, Folder dest);
        void onImageChanged(ImageFile image, Folder dest);
    }
}
