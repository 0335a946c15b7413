/*
 * Central place for the app's file locations: temp files for cropping and drawing, the system
 * screenshot folders, the app's own screenshot folder, and the storage roots used when searching
 * for folders. It also derives non-clashing names for saved copies. The static fields are resolved
 * when the class is first loaded, so MainApplication must already be available by then.
 */
package com.quavinia.prince.widget;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.google.common.io.Files;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.R;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.ImageFile;
import com.quavinia.prince.widget.file.StorageRoot;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StoragePaths {

	/**
	 * Filled lazily by getStorageRoots and then reused for the life of the process; callers get
	 * the same list object every time.
	 */
	private static ArrayList<StorageRoot> storageRoots;

	public static final ImageFile cropTempFile =
			new ImageFile(new File(MainApplication.getInstance().getExternalFilesDir(null), ".crop.tmp"));

	public static final ImageFile drawTempFile =
			new ImageFile(new File(MainApplication.getInstance().getExternalFilesDir(null), ".draw.tmp"));

	/**
	 * Candidate system screenshot folders, checked in order by
	 * ScreenshotFolderFinder.findFirstScreenshotDir.
	 */
	public static final Folder screenshotDirs[] = {
		new Folder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots")),
	};

	public static final Folder screenshotDir = new Folder(
			new File(Environment.getExternalStorageDirectory(), MainApplication.getInstance().getString(R.string.app_name) + "Screenshots"));

	/**
	 * The temp name depends only on the extension, so two files with the same extension map to the
	 * same path in Downloads.
	 */
	public static final ImageFile downloadTempFile(ImageFile file) {
		return new ImageFile(
				new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".image." + Files.getFileExtension(file.getName())));
	}

	public static ArrayList<StorageRoot> getStorageRoots() {
		// Locking on the application object makes concurrent first calls build the list only once.
		synchronized (MainApplication.getInstance()) {
			if (storageRoots == null) {
				ArrayList<StorageRoot> roots = new ArrayList<>();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Context context = MainApplication.getInstance();
					StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
					for (StorageVolume volume : storageManager.getStorageVolumes()) {
						try {
							// Any failure in this reflective lookup, for any volume, discards the
							// roots collected so far and falls through to the single fallback
							// root.
							Method getPathFileMethod = volume.getClass().getMethod("getPathFile");
							getPathFileMethod.setAccessible(true);
							File file = (File) getPathFileMethod.invoke(volume);
							// Only the primary volume is added; removable and other volumes are
							// skipped.
							if (volume.isPrimary()) {
								roots.add(new StorageRoot(file, volume.getDescription(context), true));
							} else if (volume.isRemovable()) {
								// removable volumes are not listed
							}
						} catch (Throwable e) {
							roots.clear();
							break;
						}
					}
				}

				// Runs below API N, after a reflection failure, or when no primary volume was
				// found, so the cached list is never empty.
				if (roots.isEmpty()) {
					File file = Environment.getExternalStorageDirectory();
					roots.add(new StorageRoot(file, MainApplication.getInstance().getString(R.string.internal_storage), true));
				}

				storageRoots = roots;
			}
		}
		return storageRoots;
	}

	public static ImageFile uniqueFile(ImageFile file) {
		if (!file.exists()) {
			return file;
		}

		File result = new File(file.toUri().getPath());
		String basename = Files.getNameWithoutExtension(result.getName());
		String extension = Files.getFileExtension(result.getName());
		int i = 1;
		// Keeps the original base name and counts up. If photo.png exists, it tries photo_1.png,
		// then photo_2.png, until it finds a free name in the same folder.
		while (result.exists()) {
			String name = (basename == null ? "" : basename) + "_" + (i++);
			String ext = (extension == null ? "" : "." + extension);
			result = new File(result.getParentFile(), name + ext);
		}

		return new ImageFile(result);
	}

	public static ImageFile editedFile(ImageFile file) {
		File f = new File(file.toUri().getPath());
		String basename = Files.getNameWithoutExtension(f.getName());
		String extension = Files.getFileExtension(f.getName());
		// For shot.png this yields shot_edited.png, or shot_edited_1.png if that name is already
		// taken.
		String name = basename + "_edited." + extension;
		file = new ImageFile(new File(f.getParentFile(), name));
		return uniqueFile(file);
	}
}
