/*
 * Shows exported files as rows of name, date and size, taken from three parallel lists at the same
 * index, and counts rows by the names list alone. Each row holder is inflated from the context
 * given to the constructor. A tap reports only the row's index to the listener, which must look
 * the file up in its own lists.
 */
package com.bramerel.scanner.adapters.exports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;

import java.util.List;

/**
 * names, dates and sizes are parallel lists held by the caller: one index is one file in all three.
 */
public class ExportListAdapter extends RecyclerView.Adapter<ExportListAdapter.ExportHolder> {

    public interface ExportItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<String> names;
    private final List<String> dates;
    private final List<String> sizes;
    private final ExportItemClickListener listener;

    public ExportListAdapter(Context context, List<String> names, List<String> dates, List<String> sizes, ExportItemClickListener listener) {
        this.context = context;
        this.names = names;
        this.dates = dates;
        this.sizes = sizes;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // dates and sizes must hold at least as many entries as names, or binding a late row
        // throws IndexOutOfBoundsException.
        return names.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ExportHolder holder, int position) {
        holder.name.setText(names.get(position));
        holder.date.setText(dates.get(position));
        holder.size.setText(sizes.get(position));
        // The listener is reset on every bind, so a reused row reports the index it was last bound
        // to.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(position));
    }

    @NonNull
    @Override
    public ExportHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, as RecyclerView requires.
        return new ExportHolder(LayoutInflater.from(context).inflate(R.layout.export_item_holder, parent, false));
    }

    static class ExportHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView date;
        private final TextView size;

        ExportHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvExportName);
            date = itemView.findViewById(R.id.tvExportDate);
            size = itemView.findViewById(R.id.tvExportSize);
        }
    }
}
