/*
 * Callbacks from a gallery row: tap, long press, and the more button with its anchor view.
 */
package com.bramerel.scanner.adapters.gallery;

import android.view.View;

import com.bramerel.scanner.model.ScanFile;

public interface GalleryListener {
    void onItemClick(ScanFile scanFile, int position);

    void onItemLongClick();

    void onMoreClick(ScanFile scanFile, View anchor, int position);
}
