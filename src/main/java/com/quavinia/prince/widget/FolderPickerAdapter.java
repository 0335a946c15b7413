/*
 * Lists either all storage roots or the subfolders of one folder for the picker, and tracks which
 * folder is open and which one is selected. Subfolders pass through HiddenFolderFilter, which
 * drops hidden, unreadable and non-directory entries plus a fixed set of folders compared by URI.
 * They are then sorted by choice type and case-insensitive name. The activity drives it:
 * selectDirectory sets the selection before loadDirectory replaces the data, so the rebound rows
 * show the current radio state.
 */
package com.quavinia.prince.widget;

import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.R;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.StorageRoot;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class FolderPickerAdapter extends BaseQuickAdapter<FolderChoice, BaseViewHolder> {

    /**
     * null while the storage-root list is shown.
     */
    private Folder currentDirectory;
    /**
     * null when nothing is picked; loadDirectory leaves it as it is.
     */
    private Folder selectedDirectory;
    private FileFilter fileFilter;

    public FolderPickerAdapter(int type, FolderSettings selection) {
        super(null);
        fileFilter = new HiddenFolderFilter(type, selection);
        setMultiTypeDelegate(new MultiTypeDelegate<FolderChoice>() {
            @Override
            protected int getItemType(FolderChoice entity) {
                return typeOf(entity);
            }

            protected int typeOf(FolderChoice entity) {
                return entity.type;
            }
        });
        getMultiTypeDelegate()
                .registerItemType(FolderChoice.TYPE_ROOT_DIRECTORY, R.layout.folder_picker_list_root_directory)
                .registerItemType(FolderChoice.TYPE_CHILD_DIRECTORY, R.layout.folder_picker_list_directory);
    }

    /**
     * Excludes folders by URI: Android, data and LOST.DIR directly under every storage root, and
     * DCIM too for any type but source. The saved folder for the other side is also left out, so
     * it is not offered. Folders with these names deeper in a tree do not match. accept builds its
     * URI through Folder as well, so the set lookups compare like with like.
     */
    private class HiddenFolderFilter implements FileFilter {

        HashSet<Uri> excludedUris = new HashSet<>();

        public HiddenFolderFilter(int type, FolderSettings selection) {

            ArrayList<String> hiddenChildren = new ArrayList<>();

            hiddenChildren.add("Android");

            hiddenChildren.add("data");

            hiddenChildren.add("LOST.DIR");

            if (FolderPickerActivity.TYPE_SOURCE == type) {
                if (selection.hasOutput(false)) {
                    excludedUris.add(selection.outputDir.toUri());
                }
            }

            else {
                if (selection.hasInput(false)) {
                    excludedUris.add(selection.inputDir.toUri());
                }

                hiddenChildren.add(Environment.DIRECTORY_DCIM);
            }

            for (StorageRoot root : StoragePaths.getStorageRoots()) {
                for (String child : hiddenChildren) {
                    excludedUris.add(new Folder(root, child).toUri());
                }
            }

        }

        @Override
        public boolean accept(File pathname) {
            // The plain file checks run before any Folder or URI is built.
            if (pathname.isHidden()){
                return false;
            }

            if (!pathname.canRead()) {
                return false;
            }

            if (!pathname.isDirectory()) {
                return false;
            }

            Folder wrapper = new Folder(pathname);

            return !excludedUris.contains(wrapper.toUri());
        }

    }

    void loadDirectory(Folder folder) {
        List<FolderChoice> items = new ArrayList<>();
        currentDirectory = folder;
        if (null == folder) {
            // Roots keep the order StoragePaths returns and are not sorted.
            for (StorageRoot root : StoragePaths.getStorageRoots()) {
                items.add(FolderChoice.of(root));
            }
        }

        else {
            // A null listing gives an empty list.
            File[] files = folder.listFiles(fileFilter);
            if (null != files) {
                for (File file : files) {
                    items.add(FolderChoice.of(new Folder(file)));
                }
            }

            Collections.sort(items, new Comparator<FolderChoice>() {
                @Override
                public int compare(FolderChoice o1, FolderChoice o2) {
                    return compareChoices(o1, o2);
                }
                public int compareChoices(FolderChoice o1, FolderChoice o2) {
                    // Within one type, names sort lower-cased, so "b" and "A" come out as A then
                    // b; different types order by their numeric type value.
                    if (o1.type == o2.type) {
                        return o1.location.getName().toLowerCase().compareTo(o2.location.getName().toLowerCase());
                    }
                    return o1.type - o2.type;
                }
            });
        }

        setNewData(items);
    }

    Folder getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Does nothing on the root list; a failed creation leaves the listing as it is and is not
     * reported.
     */
    void createDirectory(String name) {
        if (null == currentDirectory) {
            return;
        }

        Folder newFolder = new Folder(currentDirectory, name);
        if (newFolder.createFolder()) {
            loadDirectory(currentDirectory);
        }
    }

    Folder getSelectedDirectory() {
        return selectedDirectory;
    }

    /**
     * Toggles: passing the folder already selected clears the selection, and passing null always
     * clears it. Returns the new selection, which the activity uses to enable Select.
     */
    Folder selectDirectory(Folder folder) {
        if (null != selectedDirectory && selectedDirectory.equals(folder)) {
            folder = null;
        }
        return selectedDirectory = folder;
    }

    @Override
    protected void convert(BaseViewHolder holder, FolderChoice item) {
        bindItem(holder, item);
    }

    protected void bindItem(BaseViewHolder helper, FolderChoice item) {
        switch (helper.getItemViewType()) {
            case FolderChoice.TYPE_ROOT_DIRECTORY :
                StorageRoot root = (StorageRoot) item.location;
                helper.setText(R.id.title, root.getName());
                helper.setImageResource(R.id.icon,
                        root.isDirectAccess() ? R.drawable.ic_root_directory_device : R.drawable.ic_root_directory_sd_card);
                break;

            case FolderChoice.TYPE_CHILD_DIRECTORY :
                Folder dir = (Folder) item.location;
                helper.setText(R.id.title, dir.getName());
                // Lets the activity's onItemChildClick tell a radio tap apart from a row tap.
                helper.addOnClickListener(R.id.radio);
                if (dir.equals(selectedDirectory)) {
                    // Radio states are glyphs from the icon font, drawn as text.
                    helper.setText(R.id.radio, MainApplication.getInstance().getString(R.string.icon_font_radio_checked));
                    helper.setTextColor(R.id.radio, Color.parseColor("#71bf89"));
                }

                else {
                    helper.setText(R.id.radio, MainApplication.getInstance().getString(R.string.icon_font_radio_unchecked));
                    helper.setTextColor(R.id.radio, Color.parseColor("#9fa0a0"));
                }
                break;
        }
    }

}
