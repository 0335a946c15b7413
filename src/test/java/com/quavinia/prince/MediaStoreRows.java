package com.quavinia.prince;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the system's media store in tests (Robolectric's refuses the app's deletes): one row, whose
 * file is {@code row}; each delete is kept as the URI, the selection and the path.
 */
public class MediaStoreRows extends ContentProvider {

    public static final String IMAGE_ROW = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " _data=? ";

    public volatile String row;
    public final List<String> deleted = new CopyOnWriteArrayList<>();

    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[]{"_data"});
        c.addRow(new Object[]{row});
        return c;
    }
    public int delete(Uri uri, String where, String[] args) { deleted.add(uri + " " + where + " " + args[0]); return 1; }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
