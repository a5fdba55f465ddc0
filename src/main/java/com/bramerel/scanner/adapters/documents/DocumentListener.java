package com.bramerel.scanner.adapters.documents;

import com.bramerel.scanner.model.ScanEntry;

/**
 * Click on a document row; position is the adapter index captured when the row was bound.
 */
public interface DocumentListener {
    void onItemClick(ScanEntry document, int position);
}
