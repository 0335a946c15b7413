/*
 * Tagged value for one entry in a folder list: type 1 holds a storage root and type 2 a plain
 * folder, both stored in location as a StorageFile. The private constructor means instances come
 * only from the two factories, so type always matches the kind of location.
 */
package com.quavinia.prince.widget;

import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.StorageFile;
import com.quavinia.prince.widget.file.StorageRoot;

public class FolderChoice {
	static final int TYPE_ROOT_DIRECTORY = 1;
	static final int TYPE_CHILD_DIRECTORY = 2;

	int type;
	StorageFile location;

	public static FolderChoice of(StorageRoot location) {
		FolderChoice choice = new FolderChoice();
		choice.type = TYPE_ROOT_DIRECTORY;
		choice.location = location;
		return choice;
	}

	public static FolderChoice of(Folder location) {
		FolderChoice choice = new FolderChoice();
		choice.type = TYPE_CHILD_DIRECTORY;
		choice.location = location;
		return choice;
	}

	private FolderChoice() {
	}
}
