/*
 * Opens version 1 of the database named AppDB and defines two tables, documents and images, in
 * which each image row carries the id of its document in document_id.
 */
package com.bramerel.scanner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for opening and managing SQLite object.
 * Creates and updates schema of the database.
 */
class AppDbHelper extends SQLiteOpenHelper {

    AppDbHelper(Context context) {
        super(context, "AppDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The page count is stored in images_count and has to be refreshed by callers; it is not
        // computed from the images table.
        String query = "CREATE TABLE IF NOT EXISTS documents ( document_id INTEGER PRIMARY KEY AUTOINCREMENT, document_name TEXT, document_thumbnail TEXT, images_count INTEGER, created_at TEXT);";

        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS images ( image_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id INTEGER, original_path TEXT, cropped_path TEXT, filtered_path TEXT, sort_index INTEGER, created_at TEXT);";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionOld, int versionNew) {
        // Any version change drops both tables and recreates them empty, so stored rows do not
        // survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS documents");
        db.execSQL("DROP TABLE IF EXISTS images");
        onCreate(db);
    }
}
