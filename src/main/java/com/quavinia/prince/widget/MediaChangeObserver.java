/*
 * Watches the external images media store and reports new screenshots from the configured input
 * folder, with callbacks running on the worker handler. For each change it reads the newest row of
 * the changed URI. If that file exists in settings.inputDir, the listener receives it together
 * with settings.outputDir. If the file no longer exists, its stale media entry is removed through
 * MediaCleanupTask.
 */
package com.quavinia.prince.widget;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import com.quavinia.prince.MainApplication;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.ImageFile;

public class MediaChangeObserver extends ContentObserver {

	private FolderSettings settings;

	private ScreenshotListener listener;

	public MediaChangeObserver(FolderSettings settings, ScreenshotListener listener) {
		super(MainApplication.getInstance().getWorkerHandler());
		this.settings = settings;
		this.listener = listener;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		Folder folder = null;
		if (uri == null) {
			return;
		}

		// Accepts the images collection URI itself, or the same URI followed by a numeric id such
		// as /42; longer paths such as /42/thumb are ignored.
		if (!uri.toString().matches(Media.EXTERNAL_CONTENT_URI + "(/\\d+)?")) {
			return;
		}

		Cursor cursor = MainApplication.getInstance().getContentResolver().query(
				uri,
				null,
				null,
				null,
				Media.DATE_ADDED + " DESC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String fullPath = cursor.getString(cursor.getColumnIndex(Media.DATA));
				if (!TextUtils.isEmpty(fullPath)) {
					ImageFile file = new ImageFile(fullPath);
					folder = file.getParentFolder();
					if (file.exists()) {
						// Files added anywhere other than the input folder are ignored, and so is
						// every file when no input folder is set.
						if (folder != null && folder.equals(settings.inputDir)) {
							listener.onScreenshotAdded(file, settings.outputDir);
						}
					} else {
						// the file is gone, drop its media store entry
						MainApplication.getInstance().getWorkerHandler().post(new MediaCleanupTask(file, null));
					}
				}
			}
			cursor.close();
		}
	}

	@Override
	public String toString() {
		// Assumes both folders are set; if either is null, this line throws.
		return settings.inputDir.toUri().getPath() + " --> " + settings.outputDir.toUri().getPath();
	}

	public interface ScreenshotListener {
		void onScreenshotAdded(ImageFile screenshot, Folder output);
	}
}
