/*
 * Walks the navigation drawer and the screens it reaches in MainActivity. It checks which fragment
 * is in the container, whether the drawer is open or locked, which menu item is checked, and the
 * intents and toast that the rate, share and remove-ads items produce. Every action is followed by
 * idle, which advances the main looper frame by frame and steps the drawer's slide. A second test
 * checks that the expanded state of help answers follows the question, not the reused row view.
 */
package com.bramerel.scanner.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.fragments.AboutFragment;
import com.bramerel.scanner.fragments.DocumentsFragment;
import com.bramerel.scanner.fragments.ExportsFragment;
import com.bramerel.scanner.fragments.HelpFragment;
import com.bramerel.scanner.fragments.SettingsFragment;
import com.google.android.material.navigation.NavigationView;

import net.cachapa.expandablelayout.ExpandableLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {
    /**
     * Set at the start of each test and read by the helpers.
     */
    private MainActivity main;

    /** Runs the main looper for half a second of frames; the drawer slides on computeScroll, which draws would call. */
    private void idle() {
        // 30 frames of 16 ms is 480 ms, enough for the drawer to finish sliding.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.findViewById(R.id.drawerMain).computeScroll();
        }
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
    }

    /** Taps the navigation button of the shown screen's toolbar. */
    private void tapNavigation() {
        Toolbar toolbar = shown().getView().findViewById(R.id.toolbar);
        // Clicks every ImageButton child. The toolbar's navigation button is one, and any other
        // image button in the toolbar would be clicked too.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        idle();
    }

    private void pick(int itemId) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nvMain)).getMenu();
        // Runs the item's action as a tap in the drawer would.
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    private void tap(int viewId) {
        shown().getView().findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void drawerOpensEveryScreen() {
        main = TestSupport.startMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawerMain);
        tapNavigation();
        // On the documents screen the navigation button opens the drawer.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        pick(R.id.action_exports);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown() instanceof ExportsFragment);
        // While exports shows, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // Back leaves the exports for the documents screen under them.
        main.onBackPressed();
        idle();
        assertTrue(shown() instanceof DocumentsFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // Returning to documents unlocks the drawer and checks Home again.
        assertTrue(((NavigationView) main.findViewById(R.id.nvMain)).getMenu().findItem(R.id.action_home).isChecked());
        pick(R.id.action_exports);
        // Home from the drawer also leaves exports.
        pick(R.id.action_home);
        assertTrue(shown() instanceof DocumentsFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        pick(R.id.action_settings);
        assertTrue(shown() instanceof SettingsFragment);
        tap(R.id.btHelp);
        assertTrue(shown() instanceof HelpFragment);
        RecyclerView list = shown().getView().findViewById(R.id.rvHelpQA);
        // The help list holds six questions; the first starts expanded and the others start
        // closed.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.question_1), ((TextView) row(list, 0).findViewById(R.id.tvQuestion)).getText().toString());
        assertTrue(open(list, 0));
        assertFalse(open(list, 1));
        // The question button toggles its own answer: open, then closed again.
        row(list, 1).findViewById(R.id.cvQuestionBtn).performClick();
        assertTrue(open(list, 1));
        row(list, 1).findViewById(R.id.cvQuestionBtn).performClick();
        assertFalse(open(list, 1));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // On help the navigation button goes back to settings, and the drawer stays locked closed.
        tapNavigation();
        assertTrue(shown() instanceof SettingsFragment);
        tap(R.id.btAbout);
        assertTrue(shown() instanceof AboutFragment);
        tapNavigation();
        assertTrue(shown() instanceof SettingsFragment);
        // From settings it goes back to documents, where the drawer unlocks and Home is checked.
        tapNavigation();
        assertTrue(shown() instanceof DocumentsFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertTrue(((NavigationView) main.findViewById(R.id.nvMain)).getMenu().findItem(R.id.action_home).isChecked());

        pick(R.id.action_about);
        assertTrue(shown() instanceof AboutFragment);
        pick(R.id.action_rate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        String link = rate.getDataString();
        // The store link ends with the package id, as IntentUtils.getStoreUri builds it.
        assertTrue(link, link.endsWith("?id=com.bramerel.scanner"));
        pick(R.id.action_share);
        // Share goes through a chooser, and the ACTION_SEND it wraps carries the same store link
        // as text.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
        pick(R.id.action_remove_ads);
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());
    }

    private static View row(RecyclerView list, int position) {
        // The row must be laid out; the lookup returns null for a position that is not on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean open(RecyclerView list, int position) {
        return ((ExpandableLayout) row(list, position).findViewById(R.id.elAnswer)).isExpanded();
    }

    /** On a landscape screen the rows scrolled away are reused for other questions. */
    @Test
    @Config(qualifiers = "land")
    public void helpAnswersKeepTheirStateWhenRowsAreReused() {
        main = TestSupport.startMain().get();
        pick(R.id.action_settings);
        tap(R.id.btHelp);
        RecyclerView list = shown().getView().findViewById(R.id.rvHelpQA);
        // Rows 0 to 2 closed and 3 to 5 open; row 0 starts expanded, so it is the one closed by a
        // click.
        boolean[] wanted = {false, false, false, true, true, true};
        for (int position = 0; position < 6; position++) {
            list.scrollToPosition(position);
            idle();
            if (open(list, position) != wanted[position])
                row(list, position).findViewById(R.id.cvQuestionBtn).performClick();
            idle();
        }
        for (int step = 0; step < 80; step++) {
            // 40 steps of 60 px up, then 40 down, or 2400 px each way, so rows leave the screen
            // and are reused for other positions before the checks.
            list.scrollBy(0, step < 40 ? -60 : 60);
            idle();
        }
        // Checks from the bottom up, scrolling each row back into view first.
        for (int position = 5; position >= 0; position--) {
            list.scrollToPosition(position);
            idle();
            assertEquals("answer " + position, wanted[position], open(list, position));
        }
    }
}
