/*
 * Keeps the media store in step with a file move. It deletes image rows whose DATA column equals
 * the old file's path and asks the media scanner to index the new path. Either file may be null to
 * skip that half; MediaChangeObserver passes a null new file when it only needs to drop a stale
 * entry.
 */
package com.quavinia.prince.widget;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.quavinia.prince.MainApplication;
import com.quavinia.prince.widget.file.ImageFile;

class MediaCleanupTask implements Runnable {

	private ImageFile oldFile, newFile;

	public MediaCleanupTask(ImageFile oldFile, ImageFile newFile) {
		this.oldFile = oldFile;
		this.newFile = newFile;
	}

	@Override
	public void run() {
		if (oldFile != null) {
			MainApplication.getInstance().getContentResolver().delete(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media.DATA + "=?",
					new String[]{oldFile.toUri().getPath()});
		}

		if (newFile != null) {
			MediaScannerConnection.scanFile(MainApplication.getInstance(),
					new String[]{newFile.toUri().getPath()},
					null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		}
	}
}
