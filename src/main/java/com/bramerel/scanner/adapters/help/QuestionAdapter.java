/*
 * Lists help questions with expandable answers, one Span per row. Each row is inflated from the
 * question-answer layout and bound to its item.
 */
package com.bramerel.scanner.adapters.help;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.model.Span;

public class QuestionAdapter extends RecyclerView.Adapter<QuestionHolder> {

    /**
     * The array reference is kept, not copied, so toggling a row writes expanded back into these
     * same Span objects.
     */
    private final Span[] items;

    public QuestionAdapter(Span[] items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionHolder holder, int position) {
        // Binding by position reads the open state kept in each Span, so a row scrolled back into
        // view shows the answer as it was left.
        holder.bind(items[position]);
    }

    @NonNull
    @Override
    public QuestionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new QuestionHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.help_question_answer_holder, parent, false));
    }
}
