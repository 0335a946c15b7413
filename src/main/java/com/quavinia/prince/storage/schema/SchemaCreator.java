/*
 * Recreates the preference table from scratch, so any stored rows are dropped.
 */
package com.quavinia.prince.storage.schema;

import android.database.sqlite.SQLiteDatabase;

public class SchemaCreator {

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS preference;");
        db.execSQL("CREATE TABLE preference (key TEXT,value TEXT);");
    }
}
