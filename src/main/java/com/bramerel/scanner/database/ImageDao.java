/*
 * Image row operations: lookup by image id, per-document queries ordered by sort index, counting,
 * and writes of whole rows or only sort indexes.
 */
package com.bramerel.scanner.database;

import com.bramerel.scanner.model.ScanFile;

import java.util.List;

public interface ImageDao {

    ScanFile getImage(long id);

    int deleteImage(long id);

    ScanFile getLastImage(long docId);

    ScanFile getFirstImage(long docId);

    void updateImage(ScanFile image);

    long insertImage(ScanFile image);

    List<ScanFile> getImages(long docId);

    int countImages(long docId);

    void updateSortIndexes(ScanFile... images);
}
