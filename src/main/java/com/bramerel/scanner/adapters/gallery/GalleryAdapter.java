/*
 * Shows ScanFile items in a RecyclerView, creating each row through GalleryHolder.create and
 * binding each item with its position; all rows share one listener.
 */
package com.bramerel.scanner.adapters.gallery;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.model.ScanFile;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryHolder> {

    private final GalleryListener listener;
    /**
     * Kept by reference, so changes the caller makes to this list appear only after the adapter is
     * notified.
     */
    private List<ScanFile> images;

    public GalleryAdapter(List<ScanFile> images, GalleryListener listener) {
        this.listener = listener;
        this.images = images;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryHolder holder, int position) {
        holder.bind(images.get(position), position);
    }

    @NonNull
    @Override
    public GalleryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return GalleryHolder.create(parent, listener);
    }
}
