/*
 * Runs the consent step at start through its real screens. ConsentActivity is started from the
 * launcher intent, the consent form is answered by tapping dialog items, and the MainActivity it
 * opens is built and settled. Two shadows stand in for the ad SDK: one records the request the
 * banner loads, and one answers the consent update with a set status or a failure. The outcome is
 * read back from the adConsent preference flag, the SDK's stored consent status and the npa extra
 * on the banner request.
 */
package com.bramerel.scanner.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.fragments.DocumentsFragment;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad packages are instrumented so that these shadows can replace their methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.ads.consent", "com.google.android.gms.ads"})
public class ConsentJobTest {

    /** Keeps the request the banner was asked to load. */
    @Implements(AdView.class)
    public static class AdViewShadow extends ShadowViewGroup {
        /**
         * Static, so it keeps the last request of any test until the next loadAd replaces it.
         */
        static AdRequest request;

        @Implementation
        protected void loadAd(AdRequest adRequest) {
            request = adRequest;
        }
    }

    /** A consent update answering the given status, or failing (as with no network) when null. */
    @Implements(ConsentInformation.class)
    public static class UpdateAnswer {
        static ConsentStatus answer;

        @Implementation
        protected void requestConsentInfoUpdate(String[] ids, ConsentInfoUpdateListener listener) {
            if (answer == null) listener.onFailedToUpdateConsentInfo("offline");
            else listener.onConsentInfoUpdated(answer);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts ConsentActivity from the launcher intent, as the app starts. */
    private ConsentActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ConsentActivity splash = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        // Checks that the splash layout is set before the looper runs the consent work.
        assertNotNull(splash.findViewById(R.id.progressSplash));
        // Idling runs the posted consent callbacks, which may show the form or start MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /** The MainActivity that the splash opened, started; null if none. */
    private MainActivity next(ConsentActivity from) {
        // Consumes the started intent, so a second call on the same splash returns null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.settle();
        return main;
    }

    private void choose(String label) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Items are matched by their shown text, so a label change in the app needs a change here.
        int index = Arrays.asList(shadowOf(form).getItems()).indexOf(label);
        shadowOf(form).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean settled() {
        return app.getSharedPreferences("adConsent", Context.MODE_PRIVATE).getBoolean("ConsentFlag", false);
    }

    private ConsentStatus status() {
        return ConsentInformation.getInstance(app).getConsentStatus();
    }

    @Test
    @Config(shadows = AdViewShadow.class)
    public void firstStartAsksConsentThenSecondStartGoesStraightToMain() {
        ConsentActivity splash = launch();
        // Nothing starts until the form is answered.
        assertNull(shadowOf(splash).getNextStartedActivity());
        choose("Non-personalized ads");
        assertTrue(settled());
        assertEquals(ConsentStatus.NON_PERSONALIZED, status());
        MainActivity main = next(splash);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContainerMain) instanceof DocumentsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDocs).getVisibility());
        // Non-personalized consent must reach the banner as npa=1 in the AdMob extras.
        assertEquals("1", AdViewShadow.request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertNull(shadowOf(main).getLastIntentSenderRequest());

        // Clears the first form so that the check below sees only dialogs from the second start.
        ShadowAlertDialog.reset();
        MainActivity again = next(launch());
        // With the flag saved, the second start shows no form.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((NavigationView) again.findViewById(R.id.nvMain)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.btConsent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose("Personalized ads");
        assertEquals(ConsentStatus.PERSONALIZED, status());
    }

    @Test
    @Config(shadows = {UpdateAnswer.class, AdViewShadow.class})
    public void failedUpdateOpensMainPersonalizedAndAsksAgainNextStart() {
        UpdateAnswer.answer = null;
        assertNotNull(next(launch()));
        assertEquals(ConsentStatus.PERSONALIZED, status());
        // A failed update leaves the banner with no extras, so ads are requested personalized.
        assertNull(AdViewShadow.request.getNetworkExtrasBundle(AdMobAdapter.class));
        // The flag stays unset after a failure, so the next start asks again; here that start gets
        // an answer and saves it.
        assertFalse(settled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        UpdateAnswer.answer = ConsentStatus.NON_PERSONALIZED;
        assertNotNull(next(launch()));
        assertTrue(settled());
        assertEquals(ConsentStatus.NON_PERSONALIZED, status());
    }
}
