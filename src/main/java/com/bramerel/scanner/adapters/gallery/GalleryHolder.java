/*
 * Holds one gallery row. Its views are looked up once when the row layout is inflated, and bind
 * fills them for a given file and wires the card and the more button to the shared
 * GalleryListener.
 */
package com.bramerel.scanner.adapters.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.util.ViewUtils;

class GalleryHolder extends RecyclerView.ViewHolder {
    private final GalleryListener listener;

    private final ImageView image;
    private final TextView name;
    private final ImageButton moreButton;
    private final CardView card;

    private GalleryHolder(View itemView, GalleryListener listener) {
        super(itemView);

        this.listener = listener;

        image = itemView.findViewById(R.id.ivImage);
        name = itemView.findViewById(R.id.tvImageName);
        moreButton = itemView.findViewById(R.id.ibtMore);
        card = itemView.findViewById(R.id.cvParent);
    }

    static GalleryHolder create(ViewGroup galleryContainer, GalleryListener listener) {
        return new GalleryHolder(LayoutInflater.from(galleryContainer.getContext()).inflate(R.layout.image_holder, galleryContainer, false), listener);
    }

    void bind(ScanFile file, final int position) {
        // Rows are labeled by 1-based position, so position 0 shows "1".
        ViewUtils.setTextSafely(name, String.valueOf(position + 1));

        // Listeners are set again on every bind, so a recycled row reports its current file and
        // position.
        card.setOnClickListener(v -> listener.onItemClick(file, position));
        card.setOnLongClickListener(v -> {
            listener.onItemLongClick();
            // Returning false leaves the long press unconsumed.
            return false;
        });
        ViewUtils.loadImageWithThumbnail(image, file.resolvePath(), System.currentTimeMillis(), 0.1f);
        moreButton.setOnClickListener(v -> listener.onMoreClick(file, v, position));
     }
}
