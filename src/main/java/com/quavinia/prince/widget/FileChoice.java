/*
 * Tagged value for a file entry. Its only factory sets type 1 and keeps the image file in
 * location, and the private constructor allows no other way to build one.
 */
package com.quavinia.prince.widget;

import com.quavinia.prince.widget.file.ImageFile;
import com.quavinia.prince.widget.file.StorageFile;

class FileChoice {
	static final int TYPE_LOCAL_FILE = 1;

	int type;
	StorageFile location;

	static FileChoice of(ImageFile file) {
		FileChoice choice = new FileChoice();
		choice.type = TYPE_LOCAL_FILE;
		choice.location = file;
		return choice;
	}

	private FileChoice() {
	}
}
