/*
 * Document row operations keyed by document id; the SQLite version returns affected-row counts
 * from updates and deletes and the new row id from insertDocument.
 */
package com.bramerel.scanner.database;

import com.bramerel.scanner.model.ScanEntry;

import java.util.List;

public interface DocumentDao {

    ScanEntry getDocument(long id);

    boolean hasImages(long id);

    int deleteDocument(long id);

    int renameDocument(long id, String name);

    int updateImagesCount(long id, int imagesCount);

    int updateDocument(ScanEntry document);

    String getDocumentName(long id, String defaultName);

    long insertDocument(ScanEntry document);

    int updateThumbnail(long id, String path);

    List<ScanEntry> searchDocuments(String pattern, int sortOrder);
}
