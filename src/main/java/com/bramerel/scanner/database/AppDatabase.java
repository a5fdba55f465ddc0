/*
 * Lazily builds one shared database holder: the first getInstance call opens the writable SQLite
 * database through AppDbHelper and wraps that single connection in a document DAO and an image
 * DAO, which every later call returns.
 */
package com.bramerel.scanner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class AppDatabase {

    private static AppDatabase instance;

    private final DocumentDao documentDao;
    private final ImageDao imageDao;

    private AppDatabase(Context context) {
        SQLiteDatabase database = new AppDbHelper(context).getWritableDatabase();
        documentDao = new SqlDocumentDao(database);
        imageDao = new SqlImageDao(database);
    }

    public static AppDatabase getInstance(Context context) {
        if (instance == null)
            instance = new AppDatabase(context.getApplicationContext());
        return instance;
    }

    public DocumentDao getDocumentDao() {
        return documentDao;
    }

    public ImageDao getImageDao() {
        return imageDao;
    }
}
