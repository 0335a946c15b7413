/*
 * A Folder that is its own root. It carries a display name and whether files under it are reached
 * directly or only through a Storage Access Framework tree URI, which is stored in preferences
 * under the root's path.
 */
package com.quavinia.prince.widget.file;

import android.net.Uri;

import com.quavinia.prince.AppComponent;

import java.io.File;

public class StorageRoot extends Folder {
    private String displayName;
    private boolean directAccess;

    public StorageRoot(File file, String displayName, boolean directAccess) {
        super(file);
        this.displayName = displayName;
        this.directAccess = directAccess;
    }

    @Override
    public String getName() {
        return displayName;
    }

    public boolean isDirectAccess() {
        return directAccess;
    }

    @Override
    public boolean canReadWrite() {
        // Without direct access, a root counts as usable once setTreeUri has stored a URI other
        // than Uri.EMPTY for its path.
        return isDirectAccess() || !Uri.EMPTY.equals(getTreeUri());
    }

    private String getPathString() {
        return toUri().getPath();
    }

    Uri getTreeUri() {
        return AppComponent.getInstance().getPreferences().getPermission(getPathString());
    }

    public void setTreeUri(Uri uri) {
        AppComponent.getInstance().getPreferences().putPermission(getPathString(), uri);
    }

    @Override
    public StorageRoot getRoot() {
        return this;
    }
}
