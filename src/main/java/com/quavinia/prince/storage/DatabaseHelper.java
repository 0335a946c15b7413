/*
 * Lazily created, process-wide SQLite helper for "prince.db"; getInstance is synchronized so
 * concurrent first calls share one instance. Creation builds the schema via SchemaCreator, a
 * downgrade reruns it and so drops stored preferences, and an upgrade leaves tables untouched.
 */
package com.quavinia.prince.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavinia.prince.MainApplication;
import com.quavinia.prince.storage.schema.SchemaCreator;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    public synchronized static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    public DatabaseHelper() {
        super(MainApplication.getInstance(), "prince.db", null, 18090200);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SchemaCreator.createTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
