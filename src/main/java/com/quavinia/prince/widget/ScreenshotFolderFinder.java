/*
 * Finds folders that look like screenshot folders. findFirstScreenshotDir picks the first readable
 * and writable system candidate from StoragePaths, or returns null. findScreenshotFolders walks
 * every storage root depth-first and collects each directory whose lower-cased name contains
 * screenshot, without looking inside it. It skips the app's own screenshot folder, an optional
 * excluded folder, and each root's Android and data folders. The exclusion set lives on the
 * instance, so it grows with each call.
 */
package com.quavinia.prince.widget;

import android.net.Uri;

import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.StorageRoot;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;

public class ScreenshotFolderFinder {

	private HashSet<Uri> excludedUris = new HashSet<Uri>();

	private FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			if (!f.isDirectory()) {
				return false;
			}

			Folder dir = new Folder(f);
			return isUsableDir(dir) && !excludedUris.contains(dir);
		}
	};

	public Folder findFirstScreenshotDir() {
		for (Folder folder : StoragePaths.screenshotDirs) {
			if (isUsableDir(folder)) {
				return folder;
			}
		}

		return null;
	}

	public ArrayList<Folder> findScreenshotFolders(Folder excluded) {
		ArrayList<Folder> screenshotFolders = new ArrayList<Folder>();
		excludedUris.add(StoragePaths.screenshotDir.toUri());
		if (excluded != null) {
			excludedUris.add(excluded.toUri());
		}
		String nameFilter = "screenshot";

		for (StorageRoot root : StoragePaths.getStorageRoots()) {
			String dirsToSkip[] = { "Android", "data" };
			for (String s : dirsToSkip) {
				excludedUris.add(new Folder(root, s).toUri());
			}

			collectScreenshots(new File(root.toUri().getPath()), nameFilter, screenshotFolders);
		}

		return screenshotFolders;
	}

	private void collectScreenshots(File f, String nameFilter, ArrayList<Folder> folders) {
		if (!f.isDirectory()) {
			return;
		}

		Folder folder = new Folder(f);

		if (excludedUris.contains(folder.toUri())) {
			return;
		}

		// Only readable and writable directories pass the filter; a null listing ends this branch.
		File subFolders[] = folder.listFiles(directoryFilter);
		if (subFolders == null) {
			return;
		}

		for (File subFolder : subFolders) {
			Folder subDir = new Folder(subFolder);
			if (excludedUris.contains(subDir.toUri())) {
				continue;
			}

			// A match stops the descent: Pictures/Screenshots is collected but
			// Pictures/Screenshots/Old is never visited. MyScreenshots also matches, because this
			// is a substring test.
			if (subDir.getName().toLowerCase().contains(nameFilter)) {
				folders.add(subDir);
			} else {
				collectScreenshots(subFolder, nameFilter, folders);
			}
		}
	}

	private boolean isUsableDir(Folder dir) {
		return dir != null && dir.exists() && dir.canReadWrite();

	}
}
