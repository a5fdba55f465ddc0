/*
 * Robolectric tests that send image shares into the app. A SEND or SEND_MULTIPLE intent carrying
 * image streams goes to ConsentActivity. ConsentActivity writes the images to local files and
 * starts MainActivity with their paths in a "share" string list. MainActivity then opens the
 * cropper for one image, or a new document's pages screen for several. The helpers build the
 * consent activity with an image/png type, wait until it finishes, and read the intent it started.
 * The second test covers intents with no stream, no type or no action, and the consent form that
 * runs first while consent is unsettled.
 */
package com.bramerel.scanner.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.cropper.CropperFragment;
import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.fragments.DocumentsFragment;
import com.bramerel.scanner.fragments.ImagesFragment;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: images shared into the app from another app. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppJobTest {
    /**
     * The application context supplies the cache directory, the database singleton and the
     * preferences that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Uri png(String name) throws Exception {
        // Writes a 400x560 PNG into the cache, with a sheet whose four corners follow as x,y
        // pairs, and returns a file Uri to it.
        return Uri.fromFile(TestSupport.sheetPng(new File(app.getCacheDir(), name), 400, 560, 60, 50, 340, 70, 330, 500, 70, 480));
    }

    /** Settles until done holds: the share tasks run on AsyncTask's threads, which settle() does not watch. */
    private static void settleUntil(BooleanSupplier done) {
        // A 30 second wall-clock cap, so a share that never completes ends in failed assertions
        // instead of a hung test.
        long end = System.currentTimeMillis() + 30000;
        // The do-while settles at least once, even when done already holds.
        do TestSupport.settle(); while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private ConsentActivity consent(Intent intent) {
        // setType is applied to the caller's intent, so every activity built here is typed; the
        // untyped case builds its own. setup() drives create, start and resume.
        return Robolectric.buildActivity(ConsentActivity.class, intent.setType("image/png")).setup().get();
    }

    /** Sends the intent to ConsentActivity and returns the activity it started once it finished. */
    private Intent share(Intent intent) {
        ConsentActivity consent = consent(intent);
        // The activity finishes only after its background copy has started MainActivity, so
        // waiting on isFinishing waits for that copy.
        settleUntil(consent::isFinishing);
        // This is null if nothing was started.
        return shadowOf(consent).getNextStartedActivity();
    }

    private MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Settling lets the fragment transaction chosen from the intent run before callers look at
        // the container.
        TestSupport.settle();
        return main;
    }

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
    }

    @Test
    public void shareIntoAppJob() throws Exception {
        TestSupport.settleConsent();
        Intent opened = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, png("one.png")));
        List<String> paths = opened.getStringArrayListExtra("share");
        // One stream yields one path, and a decodable bitmap shows the image content itself was
        // written there.
        assertEquals(1, paths.size());
        assertNotNull(BitmapFactory.decodeFile(paths.get(0)));
        MainActivity main = main(opened);
        // A single shared image skips the document screens and opens the cropper for a new image
        // row.
        assertTrue(current(main) instanceof CropperFragment);
        long imageId = current(main).getArguments().getLong("image_id");
        assertEquals(paths.get(0), AppDatabase.getInstance(app).getImageDao().getImage(imageId).getOriginalPath());

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < 3; i++) uris.add(png(i + ".png"));
        // Several streams travel as a parcelable Uri list under the same EXTRA_STREAM key.
        opened = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals(3, opened.getStringArrayListExtra("share").size());
        // The controller is kept so the same activity can be recreated at the end of the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, opened).setup();
        TestSupport.settle();
        main = controller.get();
        assertTrue(current(main) instanceof ImagesFragment);
        long docId = current(main).getArguments().getLong("document_id");
        ScanEntry doc = AppDatabase.getInstance(app).getDocumentDao().getDocument(docId);
        // The new document gets a generated name starting with "Doc_", and its pages screen shows
        // that name as the toolbar title.
        assertTrue(doc.getName().startsWith("Doc_"));
        assertEquals(doc.getName(), ((Toolbar) current(main).getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, doc.getPageCount());
        List<ScanFile> pages = AppDatabase.getInstance(app).getImageDao().getImages(docId);
        assertEquals(3, pages.size());
        for (ScanFile page : pages) {
            // Each page is stored under the app's Original folder, and both the page files and the
            // document thumbnail must exist on disk.
            assertTrue(page.getOriginalPath().contains("/Photo Scanner/Original/"));
            assertTrue(new File(page.getOriginalPath()).isFile());
        }
        assertTrue(new File(doc.getThumbnail()).isFile());

        // A recreated screen (a rotation) makes no second document from the same share.
        int documents = AppDatabase.getInstance(app).getDocumentDao().searchDocuments("", 0).size();
        // recreate() rebuilds the activity with the same share intent; the count taken with the
        // same empty query must not grow.
        controller.recreate();
        TestSupport.settle();
        assertEquals(documents, AppDatabase.getInstance(app).getDocumentDao().searchDocuments("", 0).size());
    }

    /** No stream starts nothing; unsettled consent runs the consent form first and opens the documents screen; no type or action opens it too. */
    @Test
    public void noStreamStartsNothingAndConsentComesFirst() throws Exception {
        // Without EXTRA_STREAM, neither action starts anything, and the consent activity stays
        // open.
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            ConsentActivity consent = consent(new Intent(action));
            TestSupport.settle();
            assertNull(shadowOf(consent).getNextStartedActivity());
            assertFalse(consent.isFinishing());
        }

        ConsentActivity consent = consent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, png("one.png")));
        // With a stream and consent not yet settled, a dialog appears before any activity is
        // started.
        settleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(shadowOf(consent).getNextStartedActivity());
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the form's item at index 1 stores ConsentFlag as true in the adConsent
        // preferences and then starts MainActivity.
        shadowOf(form).clickOnItem(1);
        TestSupport.settle();
        assertTrue(app.getSharedPreferences("adConsent", Context.MODE_PRIVATE).getBoolean("ConsentFlag", false));
        Intent opened = shadowOf(consent).getNextStartedActivity();
        // The started intent has no extras, so the share is not passed on, and MainActivity shows
        // its documents list.
        assertNull(opened.getExtras());
        assertTrue(current(main(opened)) instanceof DocumentsFragment);

        // A share without a type, and an intent without an action, open the app without a share.
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_SEND), new Intent()}) {
            // This is built directly rather than through consent(), so no type is set, and the
            // intent is read right after setup without settling.
            opened = shadowOf(Robolectric.buildActivity(ConsentActivity.class, intent).setup().get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertNull(opened.getExtras());
        }
    }
}
