/*
 * Shows the image files of one folder as thumbnails and supports a multi-select mode for deleting
 * them. Files pass through ImageFileFilter and are sorted in reverse name order. The selection is
 * a set of file URIs rather than positions, so it survives a reload of the same files.
 * findNeighbors walks the same list to give the previous and next image for a viewed file.
 */
package com.quavinia.prince.widget;

import android.graphics.Point;
import android.net.Uri;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.R;
import com.quavinia.prince.UiUtils;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.ImageFile;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class FolderViewerAdapter extends BaseQuickAdapter<FileChoice, BaseViewHolder> {

    /**
     * Cleared by every setSelectionMode call, whether entering or leaving the mode.
     */
    HashSet<Uri> selectedUris = new HashSet<>();
    private boolean selectionMode;
    private ImageSize thumbnailSize;

    public FolderViewerAdapter() {
        super(null);
        setMultiTypeDelegate(new MultiTypeDelegate<FileChoice>() {
            @Override
            protected int getItemType(FileChoice entity) {
                return typeOf(entity);
            }

            protected int typeOf(FileChoice entity) {
                return entity.type;
            }
        });
        getMultiTypeDelegate()
                .registerItemType(FileChoice.TYPE_LOCAL_FILE, R.layout.folder_viewer_list_file);

        Point screenSize = UiUtils.getScreenSize();
        // Thumbnails decode to a square a third of the screen width, for example 360 by 360 on a
        // screen 1080 pixels wide.
        thumbnailSize = new ImageSize(screenSize.x / 3, screenSize.x / 3);
    }

    private FileFilter imageFilter = new ImageFileFilter();

    /**
     * Accepts visible, readable regular files whose MIME type starts with "image".
     */
    private class ImageFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            if (pathname.isHidden()){
                return false;
            }

            if (!pathname.canRead()) {
                return false;
            }

            if (!pathname.isFile()) {
                return false;
            }

            ImageFile wrapper = new ImageFile(pathname);

            return wrapper.getMimeType().startsWith("image");
        }

    }

    public void loadDirectory(Folder folder) {
        List<FileChoice> items = new ArrayList<>();

        // A null listing gives an empty list.
        File[] files = folder.listFiles(imageFilter);
        if (null != files) {
            for (File file : files) {
                items.add(FileChoice.of(new ImageFile(file)));
            }
        }

        Collections.sort(items, new Comparator<FileChoice>() {
            @Override
            public int compare(FileChoice o1, FileChoice o2) {
                return compareChoices(o1, o2);
            }
            public int compareChoices(FileChoice o1, FileChoice o2) {
                if (o1.type == o2.type) {
                    // Negated, so files of one type come in the reverse of compareByName order.
                    return 0 - o1.location.compareByName(o2.location);
                }
                return o1.type - o2.type;
            }
        });
        setNewData(items);
    }

    @Override
    protected void convert(BaseViewHolder helper, FileChoice item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, FileChoice item) {
        // Only local-file rows are bound; rows of other types are left as inflated.
        if (helper.getItemViewType() != FileChoice.TYPE_LOCAL_FILE) {
            return;
        }

        ImageFile file = (ImageFile) item.location;

        ImageLoader.getInstance().displayImage(file.getDecodedPath(), helper.getView(R.id.thumbnail), thumbnailSize);

        // Check marks appear only in selection mode, filled when the file's URI is in the set.
        if (selectionMode) {
            helper.setImageResource(R.id.select, selectedUris.contains(file.toUri()) ? R.drawable.select_checked : R.drawable.select_empty);
            helper.setVisible(R.id.select, true);
        }

        else {
            helper.setVisible(R.id.select, false);
        }
    }

    /**
     * Clears the selection on every call, so entering or leaving the mode always starts empty.
     */
    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedUris.clear();
    }

    boolean isSelectionMode() {
        return selectionMode;
    }

    void toggleSelection(FileChoice item) {
        if (null == item || item.type != FileChoice.TYPE_LOCAL_FILE) {
            return;
        }
        // remove returns false when the URI was absent, and it is then added, so each call flips
        // that one file.
        if (!selectedUris.remove(item.location.toUri())) {
            selectedUris.add(item.location.toUri());
        }
    }

    void toggleSelectAll() {
        // When the set size equals the row count this clears; otherwise every local file is added,
        // keeping what is already selected.
        if (getSelectedCount() == getData().size()) {
            selectedUris.clear();
        }
        else {
            // Iterates over a copy of the data list.
            for (FileChoice item : new ArrayList<>(getData())) {
                if (item.type == FileChoice.TYPE_LOCAL_FILE) {
                    selectedUris.add(item.location.toUri());
                }
            }
        }
    }

    public int getSelectedCount() {
        return selectedUris.size();
    }

    interface SelectionCallback {
        void onCount(int count);
    }

    /**
     * Deletes each selected file and posts a MediaCleanupTask to the worker handler for each one
     * actually deleted. It then reports how many succeeded, and a failed deletion is skipped
     * without notice. The set is not cleared here and the list data is not reloaded.
     */
    void removeSelected(SelectionCallback callback) {
        int count = 0;
        for (Uri uri : selectedUris) {
            ImageFile file = new ImageFile(uri);
            if (file.delete()) {
                count++;

                MainApplication.getInstance().getWorkerHandler().post(new MediaCleanupTask(file, null));
            }
        }

        callback.onCount(count);
    }

    /**
     * Returns {previous, next} around file among the local-file rows, with null at either end. For
     * example, with A, B, C, file B gives {A, C} and file A gives {null, B}. A null file, or one
     * not in the list, gives two nulls.
     */
    ImageFile[] findNeighbors(ImageFile file) {
        ImageFile previous = null, next = null;
        boolean foundCurrent = false;
        if (null != file) {
            ArrayList<FileChoice> items = new ArrayList(getData());
            int total = items.size();
            for (int index = 0; index < total; index++) {
                FileChoice item = items.get(index);
                if (item.type != FileChoice.TYPE_LOCAL_FILE) {
                    continue;
                }
                ImageFile current = (ImageFile) item.location;
                if (current.equals(file)) {
                    foundCurrent = true;
                    for (int j = index + 1; j < total; j++) {
                        FileChoice nextItem = items.get(j);
                        if (nextItem.type == FileChoice.TYPE_LOCAL_FILE) {
                            next = (ImageFile) nextItem.location;
                            break;
                        }
                    }
                    break;
                }
                previous = current;
            }
        }
        // new ImageFile[2] holds two nulls.
        return foundCurrent ? new ImageFile[]{previous, next} : new ImageFile[2];
    }

}
