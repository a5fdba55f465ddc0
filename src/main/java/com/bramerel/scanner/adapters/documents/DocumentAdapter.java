/*
 * Feeds a RecyclerView one row per ScanEntry in the caller's list. The count and each bind read
 * that list directly, and every row holder is made through DocumentHolder.create with the same
 * listener, so clicks on any row reach one DocumentListener.
 */
package com.bramerel.scanner.adapters.documents;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.model.ScanEntry;

import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentHolder> {

    private final DocumentListener listener;
    /**
     * The caller's own list, read on every count and bind, so changes to it only show after a
     * notify call.
     */
    private final List<ScanEntry> documents;

    public DocumentAdapter(List<ScanEntry> documents, DocumentListener listener) {
        this.listener = listener;
        this.documents = documents;
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentHolder holder, int position) {
        // The position passed here is the one the holder keeps for its click callback.
        holder.bind(documents.get(position), position);
    }

    @NonNull
    @Override
    public DocumentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return DocumentHolder.create(parent, listener);
    }
}
