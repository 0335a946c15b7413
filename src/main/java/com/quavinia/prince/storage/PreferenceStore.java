/*
 * Key-value settings stored as text rows in the preference table of the shared SQLite database.
 * Every typed getter and setter ends in getString or putString: booleans are written as "true" or
 * "false" and read with Boolean.parseBoolean, and the monitor settings and per-path permissions
 * are stored as JSON text under fixed keys. Database and JSON errors are reported through Logger
 * and swallowed, so reads fall back to defaults and a failed write leaves the stored value as it
 * was.
 */
package com.quavinia.prince.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.quavinia.prince.Logger;
import com.quavinia.prince.widget.FolderSettings;
import com.quavinia.prince.widget.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {

    private final Object lock = new Object();

    /**
     * Upsert: looks for an existing row, then updates it or inserts a new one. The lock keeps
     * lookup and write together against other putString calls on this instance, so two writers
     * cannot both insert the same key. A null value is stored as the empty string.
     */
    public void putString(String key, String value) {
        if (value == null) {
            value = "";
        }
        synchronized (lock) {
            try {
                SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
                if (database != null) {
                    if (queryValue(key) == null) {
                        ContentValues cv = new ContentValues();
                        cv.put("key", key);
                        cv.put("value", value);
                        database.insert("preference", null, cv);
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("value", value);
                        database.update("preference", cv, "key=?", new String[]{key});
                    }
                }
            } catch (Throwable e) {
                Logger.reportException("PrinceLogCommon", e);
            }
        }
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Returns null when the key has no row, the database is unavailable or the query fails; a
     * stored empty string comes back as empty, not null, so getString's default is not used for
     * it.
     */
    private String queryValue(String key) {
        String result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
            if (database != null) {
                cursor = database.query("preference",
                        new String[]{"value"}, "key=?", new String[]{key}, null, null, null);
            }
            // Only the first matching row is read if several share the key.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                result = cursor.getString(0);
            }
        } catch (Throwable t) {
            Logger.reportException("PrinceLogCommon", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public String getString(String key, String defValue) {
        String value = queryValue(key);
        return value == null ? defValue : value;
    }

    public boolean getBoolean(String key, boolean defValue) {
        // parseBoolean is true only for "true" in any letter case; any other stored text reads as
        // false, whatever defValue is.
        return Boolean.parseBoolean(getString(key, String.valueOf(defValue)));
    }


    public boolean getFlag(String flag, boolean defValue) {
        return getBoolean(flag, defValue);
    }

    public void setFlag(String key, boolean value) {
        putBoolean(key, value);
    }

    /**
     * Stored as a one-element JSON array; loadMonitorData reads only the first element.
     */
    public void saveMonitorData(FolderSettings source) {
        JSONArray array = new JSONArray();
        array.put(source.toJson());
        putString("key_monitor_data", array.toString());
    }

    public FolderSettings loadMonitorData() {
        // This default is kept when nothing is stored, the array is empty or the JSON fails to
        // parse.
        FolderSettings result = FolderSettings.create(null, StoragePaths.screenshotDir);
        try {
            JSONArray array = new JSONArray(getString("key_monitor_data", new JSONArray().toString()));
            if (array.length() > 0) {
                result = FolderSettings.fromJson(array.getJSONObject(0));
            }
        } catch (JSONException e) {
            Logger.reportException("PrinceLogCommon", e);
        }
        return result;
    }

    /**
     * Maps each path to a Uri string; a missing key or unparsable text yields an empty object.
     */
    private JSONObject loadPermissionData() {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(getString("key_permission_data", result.toString()));
        } catch (JSONException e) {
            Logger.reportException("PrinceLogCommon", e);
        }
        return result;
    }

    public void putPermission(String path, Uri fileUri) {
        try {
            JSONObject object = loadPermissionData();
            object.remove(path);
            // Passing Uri.EMPTY deletes the entry: the old value is removed first and only a
            // non-empty Uri is written back.
            if (!Uri.EMPTY.equals(fileUri)) {
                object.put(path, fileUri.toString());
            }
            putString("key_permission_data", object.toString());
        } catch (JSONException e) {
            Logger.reportException("PrinceLogCommon", e);
        }
    }

    public Uri getPermission(String path) {
        String data = loadPermissionData().optString(path, "");
        // A missing entry comes back as Uri.EMPTY, matching what putPermission treats as removal.
        return TextUtils.isEmpty(data) ? Uri.EMPTY : Uri.parse(data);
    }


}
