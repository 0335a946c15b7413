/*
 * Moves one new screenshot into the chosen folder and then tells the rest of the app. If the move
 * to the target fails, it retries into the app's own screenshot folder with the original file
 * name, unless that folder was already the target. After a success it shows the mover overlay when
 * the app is not paused, posts a ResetEvent, records the file size for analytics, and schedules
 * media store cleanup.
 */
package com.quavinia.prince.widget;

import android.view.WindowManager;

import com.quavinia.prince.OverlayHelper;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.analytics.AnalyticsTracker;
import com.quavinia.prince.events.ResetEvent;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.ImageFile;

import org.greenrobot.eventbus.EventBus;

public class ScreenshotMover implements Runnable {

	private ImageFile sourceFile, movedFile;
	private Folder targetDir;

	public ScreenshotMover(ImageFile sourceFile, Folder targetDir) {
		this.sourceFile = sourceFile;
		this.targetDir = targetDir;
	}

	@Override
	public void run() {
		// The moved copy is named by getDisplayName(true), while the fallback below keeps
		// getName().
		movedFile = sourceFile.moveTo(new ImageFile(targetDir, sourceFile.getDisplayName(true)), false);

		if (movedFile == null && !StoragePaths.screenshotDir.equals(targetDir)) {
			movedFile = sourceFile.moveTo(new ImageFile(StoragePaths.screenshotDir, sourceFile.getName()), false);
		}

		if (movedFile != null) {
			if (!MainApplication.getInstance().getPaused()) {
				OverlayHelper.addOverlay(FileMoverLayout.getLayout(), FileMoverLayout.getParam(),
						new OverlayHelper.OverlayCallback<FileMoverLayout>() {
					@Override
					public void onAdded(FileMoverLayout child, final WindowManager.LayoutParams params) {
						child.prepare();
						child.showFile(movedFile);
					}

					@Override
					public void onAlreadyAdded(FileMoverLayout shown, FileMoverLayout unused) {
						shown.showFile(movedFile);
					}
				});
			}
			EventBus.getDefault().post(new ResetEvent());
			AnalyticsTracker.trackEvent("screenshot", "moved", "", movedFile.getSize());
			// Waits 2500 ms, then deletes the old media entry and scans the new file.
			MainApplication.getInstance().getWorkerHandler().postDelayed(new MediaCleanupTask(sourceFile, movedFile), 2500L);
		}
	}
}
