/*
 * Help screen that shows a fixed list of six question-and-answer pairs from string resources in a
 * RecyclerView, with a toolbar back button. The base class gets the layout through getLayoutResId.
 * onViewCreated looks up the list and toolbar, and onActivityCreated, which runs after it, builds
 * the adapter and wires the toolbar, so both fields are set before they are used.
 */
package com.bramerel.scanner.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.adapters.help.QuestionAdapter;
import com.bramerel.scanner.model.Span;
import com.bramerel.scanner.ui.BaseFragment;

/*
    Helping the user to use the app.
 */
public class HelpFragment extends BaseFragment {

    private RecyclerView helpList;
    private Toolbar toolbar;

    /**
     * Each entry pairs a question and answer string resource; the third argument is true only for
     * the first entry.
     */
    private Span[] buildQuestions() {
        return new Span[]{
                new Span(R.string.question_1, R.string.answer_1, true),
                new Span(R.string.question_2, R.string.answer_2, false),
                new Span(R.string.question_3, R.string.answer_3, false),
                new Span(R.string.question_4, R.string.answer_4, false),
                new Span(R.string.question_5, R.string.answer_5, false),
                new Span(R.string.question_6, R.string.answer_6, false),
        };
    }

    public static Fragment newInstance() {
        return new HelpFragment();
    }

    /**
     * Back navigation is delegated to the main activity's onBackPressed; any other host gets no
     * action.
     */
    private void goBack() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onBackPressed();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*
            Load question-answers
         */
        QuestionAdapter adapter = new QuestionAdapter(buildQuestions());
        helpList.setAdapter(adapter);
        toolbar.setNavigationOnClickListener(v -> goBack());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*
            Initialize views
         */
        helpList = view.findViewById(R.id.rvHelpQA);
        toolbar = view.findViewById(R.id.toolbar);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.help_fragment;
    }
}
