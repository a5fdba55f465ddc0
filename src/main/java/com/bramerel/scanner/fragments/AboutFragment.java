/*
 * Shows the about screen, whose toolbar navigation button acts as a back press. The toolbar
 * reference is stored in onViewCreated and the listener is attached in onActivityCreated, so the
 * listener relies on onViewCreated having run first. Going back only happens when the host
 * activity is a MainActivity.
 */
package com.bramerel.scanner.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.ui.BaseFragment;

public class AboutFragment extends BaseFragment {
    private Toolbar toolbar;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public AboutFragment() {
    }

    public static Fragment newInstance() {
        return new AboutFragment();
    }

    /**
     * Hands the click to the activity's back handling, so the about screen leaves the same way as
     * with the system back button.
     */
    private void navigateBack() {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.onBackPressed();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toolbar.setNavigationOnClickListener(v -> navigateBack());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.toolbar = view.findViewById(R.id.toolbar);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.about_fragment;
    }
}
