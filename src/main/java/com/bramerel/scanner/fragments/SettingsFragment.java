/*
 * Settings screen with three buttons: about and help ask MainActivity to switch screens, and the
 * consent button builds and loads an ad-consent form. The form loads asynchronously; its listener
 * shows it once loaded and, when it closes, stores the chosen status through ConsentInformation.
 * Views are found in onViewCreated and wired in onActivityCreated, which runs after it.
 */
package com.bramerel.scanner.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.ui.BaseFragment;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsFragment extends BaseFragment {

    /**
     * Replaced on each load; null until the first form is built.
     */
    ConsentForm consentForm;
    private Button aboutButton;
    private Button helpButton;
    private Button consentButton;
    private Toolbar toolbar;


    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    private void openAbout() {

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showAboutFragment();
        }
    }

    private void showPrivacyForm() {

        loadConsentForm();
    }

    private void openHelp() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHelpFragment();
        }
    }

    private void goBack() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onBackPressed();
        }
    }

    /**
     * Records the status on the ConsentInformation instance for this activity;
     * setNonPersonalizedConsent does the same with NON_PERSONALIZED.
     */
    private void setPersonalizedConsent() {
        ConsentInformation.getInstance(getActivity()).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    private void setNonPersonalizedConsent() {
        ConsentInformation.getInstance(getActivity()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void loadConsentForm() {
        // Stays null if the URL cannot be parsed, and is then passed to the builder as is.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app-privacy.example/privacy_policy_scanner.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();

        }
        ConsentForm.Builder form = new ConsentForm.Builder(getActivity(), privacyUrl);
        form.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
                // The status is stored only when ad-free is not preferred. UNKNOWN is stored as
                // non-personalized.
                if (!userPrefersAdFree) {
                    switch (status) {
                        case PERSONALIZED:
                            setPersonalizedConsent();
                            break;
                        case NON_PERSONALIZED:
                        case UNKNOWN:
                            setNonPersonalizedConsent();
                            break;
                    }
                }

            }

            @Override
            public void onConsentFormError(String s) {
                Toast.makeText(getActivity(), "Something went wrong! Please try again.",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConsentFormLoaded() {
                // A loaded form is shown at once. The toast appears only if no form has been
                // built.
                if (!showFormIfBuilt()) {
                    Toast.makeText(getActivity(), "Something went wrong! Please try again.",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onConsentFormOpened() {

            }
        });

        // Both personalized and non-personalized choices are offered in the form.
        form.withPersonalizedAdsOption();
        form.withNonPersonalizedAdsOption();
        // The field is assigned before consentForm.load() runs, so a listener callback that checks
        // consentForm sees this form.
        consentForm = form.build();
        consentForm.load();
    }

    // Shows the consent form; returns false when no form has been built yet.
    private boolean showFormIfBuilt() {
        if (consentForm == null) {
            return false;
        } else {
            consentForm.show();
            return true;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each button routes to its action, and the toolbar navigation goes back through
        // MainActivity.
        super.onActivityCreated(savedInstanceState);
        toolbar.setNavigationOnClickListener(v -> goBack());
        aboutButton.setOnClickListener(v -> openAbout());
        helpButton.setOnClickListener(v -> openHelp());
        consentButton.setOnClickListener(v -> showPrivacyForm());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only finds the views; listeners are attached later in onActivityCreated.
        super.onViewCreated(view, savedInstanceState);
        aboutButton = view.findViewById(R.id.btAbout);
        helpButton = view.findViewById(R.id.btHelp);
        toolbar = view.findViewById(R.id.toolbar);
        consentButton = view.findViewById(R.id.btConsent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.settings_fragment;
    }
}
