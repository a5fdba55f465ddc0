package com.bramerel.scanner.adapters.help;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.model.Span;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Row with a question and an expandable answer; span.expanded holds whether the answer is open.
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

    question.setText(span.question);
       answer.setText(span.answer);

    // The layout and the toggle both start from span.expanded, so a recycled row shows its current
    // item's state.
    answerLayout.setExpanded(span.expanded);
    toggle.setOnCheckedChangeListener(null);
    toggle.setChecked(span.expanded);

       // Expanding or collapsing the answer is remembered on the item.
       toggle.setOnCheckedChangeListener((compoundButton, checked) -> {
           answerLayout.setExpanded(checked);
           span.expanded = checked;
       });

       // A tap anywhere on the card goes through the toggle, so its listener updates both the
       // layout and the span.
       questionButton.setOnClickListener(v -> toggle.performClick());

   }
}
