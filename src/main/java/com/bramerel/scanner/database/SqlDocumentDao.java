/*
 * Implements document storage on the documents table of the shared SQLiteDatabase. Every lookup
 * binds the id as a selection argument, maps rows into ScanEntry objects through one
 * column-to-field mapper, and passes its cursor to closeCursor. Writes return the affected-row
 * count, which is 0 when no row has the id. Search chooses between all rows and a name substring
 * match and orders the result by one of four clauses.
 */
package com.bramerel.scanner.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.ui.BaseCursorHelper;
import com.bramerel.scanner.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

class SqlDocumentDao extends BaseCursorHelper implements DocumentDao {

    private final SQLiteDatabase database;

    SqlDocumentDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Copies the current row into reuse, clearing it first so keys from an earlier row cannot
     * carry over, then maps the columns onto a new ScanEntry; list queries pass one ContentValues
     * for all rows.
     */
    private ScanEntry cursorToDocument(Cursor cursor, ContentValues reuse) {
        ScanEntry document = new ScanEntry();
        reuse.clear();
        DatabaseUtils.cursorRowToContentValues(cursor, reuse);
        document.setId(reuse.getAsLong("document_id"));
        document.setThumbnail(reuse.getAsString("document_thumbnail"));
        document.setPageCount(reuse.getAsInteger("images_count"));
        document.setName(reuse.getAsString("document_name"));
        document.setCreatedAt(reuse.getAsString("created_at"));
        return document;
    }

    @Override
    public ScanEntry getDocument(long id) {
        ScanEntry document = null;
        String[] args = new String[]{String.valueOf(id)};
        Cursor cursor = database.query(
                "documents", null,
                "document_id = ? ",
                args, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                document = cursorToDocument(cursor, new ContentValues());
        }
        closeCursor(cursor);
        return document;
    }

    @Override
    public boolean hasImages(long id) {
        int count = 0;
        String[] columns = new String[]{"images_count"};
        String selection = "document_id = ? ";
        String[] args = new String[]{String.valueOf(id)};
        Cursor cursor = database.query("documents", columns, selection,
                args, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                count = cursor.getInt(cursor.getColumnIndex("images_count"));
        }
        closeCursor(cursor);
        return count > 0;
    }

    @Override
    public int updateThumbnail(long documentId, String path) {
        ContentValues cv = new ContentValues();
        cv.put("document_thumbnail", path);
        String selection = "document_id = ? ";
        String[] args = new String[]{String.valueOf(documentId)};
        return database.update("documents", cv, selection, args);
    }

    @Override
    public int deleteDocument(long id) {
        String selection = "document_id = ? ";
        String[] args = new String[]{String.valueOf(id)};
        return database.delete("documents", selection, args);
    }

    @Override
    public List<ScanEntry> searchDocuments(String pattern, int sortOrder) {

        List<ScanEntry> list = new ArrayList<ScanEntry>();
        Cursor cursor;
        final String sortOrderClause = sortOrderClause(sortOrder);

        // A blank pattern lists every document.
        if (StringUtils.isBlank(pattern))
            cursor = database.query("documents", null, null, null, null, null, sortOrderClause);

        else {
            String selection = "document_name LIKE ? ";
            // The pattern is wrapped as %pattern%, so "voi" matches "Invoice_2"; any % or _ typed
            // in the pattern also acts as a wildcard.
            String[] selectionArgs = new String[]{"%".concat(pattern).concat("%")};

            cursor = database.query("documents", null, selection, selectionArgs, null, null, sortOrderClause);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues reuse = new ContentValues();
                do {
                    list.add(cursorToDocument(cursor, reuse));
                } while (cursor.moveToNext());
            }
        }
        closeCursor(cursor);
        return list;
    }

    @Override
    public int updateImagesCount(long id, int count) {
        ContentValues cv = new ContentValues();
        cv.put("images_count", count);
        String selection = "document_id = ? ";
        String[] args = new String[]{String.valueOf(id)};
        return database.update("documents", cv, selection, args);
    }

    @Override
    public int renameDocument(long id, String newName) {
        ContentValues cv = new ContentValues();
        cv.put("document_name", newName);
        String selection = "document_id = ? ";
        String[] args = new String[]{String.valueOf(id)};
        return database.update("documents", cv, selection, args);
    }

    @Override
    public long insertDocument(ScanEntry document) {
        ContentValues cv = new ContentValues();
        cv.put("document_thumbnail", document.getThumbnail());
        cv.put("images_count", document.getPageCount());
        cv.put("document_name", document.getName());
        cv.put("created_at", document.getCreatedAt());
        return database.insert("documents", null, cv);
    }

    @Override
    public String getDocumentName(long id, String defaultName) {

        String[] columns = new String[]{"document_name"};
        String selection = "document_id = ? ";
        String[] args = new String[]{String.valueOf(id)};
        String name = null;

        Cursor cursor = database.query("documents", columns,
                selection, args, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(cursor.getColumnIndex("document_name"));
        }
        closeCursor(cursor);
        return StringUtils.defaultIfBlank(name, defaultName);
    }

    @Override
    public int updateDocument(ScanEntry document) {
        ContentValues cv = new ContentValues();
        cv.put("document_thumbnail", document.getThumbnail());
        cv.put("images_count", document.getPageCount());
        cv.put("document_name", document.getName());
        cv.put("created_at", document.getCreatedAt());
        String selection = "document_id = ? ";
        String[] args = new String[]{String.valueOf(document.getId())};
        return database.update("documents", cv, selection, args);
    }

    // 1: name ascending, 2: name descending, 3: oldest first, otherwise newest first
    private String sortOrderClause(int sortOrder) {

        // Any other value, such as 0 or 5, falls to newest first; created_at is TEXT, so dates
        // sort by their stored string.
        switch (sortOrder) {
            case 1:
                return "document_name ASC ";
            case 2:
                return "document_name DESC ";
            case 3:
                return "created_at ASC ";
            default:
                return "created_at DESC ";
        }
    }
}
