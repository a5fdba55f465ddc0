/*
 * Builds and fills one document row. create inflates the row layout without attaching it, since
 * RecyclerView adds it itself; the constructor looks the views up once; and bind fills them for
 * each entry the adapter hands over. A click on the card reports the entry and the position
 * captured at bind time to the shared listener.
 */
package com.bramerel.scanner.adapters.documents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.util.ViewUtils;

class DocumentHolder extends RecyclerView.ViewHolder {
    private final DocumentListener listener;

    private final ImageView thumbnail;
    private final TextView name;
    private final TextView date;
    private final TextView pageCount;
    private final CardView card;

    private DocumentHolder(View itemView, DocumentListener listener) {
        super(itemView);

        this.listener = listener;

        thumbnail = itemView.findViewById(R.id.ivDocumentThumbnail);
        name = itemView.findViewById(R.id.tvDocumentName);
        date = itemView.findViewById(R.id.tvDocumentDate);
        pageCount = itemView.findViewById(R.id.tvDocumentPageCount);
        card = itemView.findViewById(R.id.cvDocument);
    }

    static DocumentHolder create(ViewGroup parent, DocumentListener listener) {
        return new DocumentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.document_holder, parent, false), listener);
    }

    /**
     * The thumbnail is the document's first page file.
     */
    void bind(ScanEntry document, final int position) {
        // Name, creation date and page count all go through setTextSafely, with the page count
        // passed as getPageCount returns it.
        ViewUtils.setTextSafely(name, document.getName());
        ViewUtils.setTextSafely(date, document.getCreatedAt());
        ViewUtils.setTextSafely(pageCount, document.getPageCount());

        // The lambda captures this bind's entry and position, so each rebind replaces the
        // listener. A row moved without a rebind still reports its old position.
        card.setOnClickListener(v -> listener.onItemClick(document, position));
        // A fresh signature on every bind, as in the gallery, so an edited first page shows.
        ViewUtils.loadRoundedImage(thumbnail, document.getThumbnail(), android.R.drawable.ic_menu_gallery, System.currentTimeMillis());
    }
}
