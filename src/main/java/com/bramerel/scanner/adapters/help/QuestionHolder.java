package com.bramerel.scanner.adapters.help;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.model.Span;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Row with a question (span.start) and an expandable answer (span.end); span.enabled holds whether
 * the answer is open.
 */
class QuestionHolder extends RecyclerView.ViewHolder {

    private final View questionButton;
    private final TextView question;
    private final ToggleButton toggle;
    private final ExpandableLayout answerLayout;
    private final TextView answer;

    QuestionHolder(View itemView) {
        super(itemView);
        questionButton = itemView.findViewById(R.id.cvQuestionBtn);
        question = itemView.findViewById(R.id.tvQuestion);
        toggle = itemView.findViewById(R.id.tbQuestion);
        answerLayout = itemView.findViewById(R.id.elAnswer);
        answer = itemView.findViewById(R.id.tvAnswer);
    }

   void bind(Span span) {

    question.setText(span.start);
       answer.setText(span.end);

    // The layout and the toggle both start from span.enabled, so a recycled row shows its current
    // item's state.
    answerLayout.setExpanded(span.enabled);
    toggle.setOnCheckedChangeListener(null);
    toggle.setChecked(span.enabled);

       // Expanding or collapsing the answer is remembered on the item.
       toggle.setOnCheckedChangeListener((compoundButton, checked) -> {
           answerLayout.setExpanded(checked);
           span.enabled = checked;
       });

       // A tap anywhere on the card goes through the toggle, so its listener updates both the
       // layout and the span.
       questionButton.setOnClickListener(v -> toggle.performClick());

   }
}
