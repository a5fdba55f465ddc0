/*
 * Implements image storage on the images table of the shared database. Rows map to ScanFile
 * objects through one mapper. Every per-document query filters on document_id and orders by
 * sort_index, so a page's position comes only from that number. Single-row reads return null when
 * nothing matches, and list reads return an empty list.
 */
package com.bramerel.scanner.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.ui.BaseCursorHelper;

import java.util.ArrayList;
import java.util.List;

class SqlImageDao extends BaseCursorHelper implements ImageDao {

    private final SQLiteDatabase database;

    SqlImageDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Clears reuse before copying the row, so no column from a previous row survives into this
     * one.
     */
    private ScanFile cursorToImage(Cursor cursor, ContentValues reuse) {
        ScanFile image = new ScanFile();
        reuse.clear();
        DatabaseUtils.cursorRowToContentValues(cursor, reuse);
        image.setId(reuse.getAsLong("image_id"));
        image.setDocumentId(reuse.getAsLong("document_id"));
        image.setOriginalPath(reuse.getAsString("original_path"));
        image.setCroppedPath(reuse.getAsString("cropped_path"));
        image.setFilteredPath(reuse.getAsString("filtered_path"));
        image.setSortIndex(reuse.getAsLong("sort_index"));
        image.setCreatedAt(reuse.getAsString("created_at"));
        return image;
    }

    @Override
    public ScanFile getImage(long id) {
        String selection = "image_id = ?";
        String[] args = new String[]{String.valueOf(id)};
        ScanFile image = null;
        Cursor cursor = database.query("images", null, selection, args, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                image = cursorToImage(cursor, new ContentValues());
        }
        closeCursor(cursor);
        return image;
    }

    @Override
    public ScanFile getLastImage(long documentId) {
        String selection = "document_id = ?";
        String[] args = new String[]{String.valueOf(documentId)};
        ScanFile image;
        Cursor cursor = database.query("images", null, selection, args, null, null, "sort_index DESC ");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                image = cursorToImage(cursor, new ContentValues());
                closeCursor(cursor);
                return image;
            }
        }
        closeCursor(cursor);
        return null;
    }

    @Override
    public ScanFile getFirstImage(long documentId) {
        String selection = "document_id = ?";
        String[] args = new String[]{String.valueOf(documentId)};
        ScanFile image;
        Cursor cursor = database.query("images", null, selection, args, null, null, "sort_index ASC ");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                image = cursorToImage(cursor, new ContentValues());
                closeCursor(cursor);
                return image;
            }
        }
        closeCursor(cursor);
        return null;
    }

    @Override
    public int deleteImage(long id) {

        String selection = "image_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        return database.delete("images", selection, selectionArgs);
    }

    @Override
    public void updateSortIndexes(ScanFile... images) {
        ContentValues cv = new ContentValues();
        String[] args = new String[1];
        for (ScanFile image : images) {
            cv.clear();
            cv.put("sort_index", image.getSortIndex());
            args[0] = String.valueOf(image.getId());
            database.update("images", cv, "image_id = ? ", args);
        }
    }

    @Override
    public long insertImage(ScanFile image) {
        ContentValues cv = new ContentValues();
        cv.put("document_id", image.getDocumentId());
        cv.put("original_path", image.getOriginalPath());
        cv.put("cropped_path", image.getCroppedPath());
        cv.put("filtered_path", image.getFilteredPath());
        cv.put("sort_index", image.getSortIndex());
        cv.put("created_at", image.getCreatedAt());
        return database.insert("images", null, cv);
    }

    @Override
    public List<ScanFile> getImages(long documentId) {
        List<ScanFile> list = new ArrayList<>();
        String[] args = new String[]{String.valueOf(documentId)};
        String selection = "document_id = ?";
        Cursor cursor = database.query("images", null, selection,
                args, null, null, "sort_index ASC ");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues reuse = new ContentValues();
                do {
                    list.add(cursorToImage(cursor, reuse));
                } while (cursor.moveToNext());
            }
        }
        closeCursor(cursor);
        return list;
    }

    @Override
    public int countImages(long documentId) {
        String selection = "document_id = ? ";
        String[] args = new String[]{String.valueOf(documentId)};
        return (int) DatabaseUtils.queryNumEntries(database, "images", selection, args);
    }

    @Override
    public void updateImage(ScanFile image) {
        ContentValues cv = new ContentValues();
        cv.put("document_id", image.getDocumentId());
        cv.put("original_path", image.getOriginalPath());
        cv.put("cropped_path", image.getCroppedPath());
        cv.put("filtered_path", image.getFilteredPath());
        cv.put("sort_index", image.getSortIndex());
        cv.put("created_at", image.getCreatedAt());
        String selection = "image_id = ? ";
        String[] args = new String[]{String.valueOf(image.getId())};
        database.update("images", cv, selection, args);
    }
}
